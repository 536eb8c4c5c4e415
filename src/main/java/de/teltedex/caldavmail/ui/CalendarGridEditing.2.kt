/*
 * Turns calendar-grid gestures and server writes into updated CalendarEvent values.
 * calendarGridCardMinutes places a timed card within its day. Drag gestures flow from
 * calendarGridDrag into CalendarGridEditing. That object calls beginDrag once, then dragByPixels
 * with the offset accumulated since the drag began, then endDrag. The time helpers clamp a dragged
 * event so it stays inside one day or keeps a minimum length.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.supportsMail

/**
 * A blank organizer yields null; otherwise the first mail-capable account whose address matches
 * ignoring case wins.
 */
internal fun CalendarEvent.gridOrganizerAccount(accounts: List<AccountDraft>): AccountDraft? {
    val organizerEmail = organizer.takeIf(String::isNotBlank) ?: return null
    return accounts.firstOrNull { account ->
        account.supportsMail() && account.emailAddress.equals(organizerEmail, ignoreCase = true)
    }
}

/**
 * The new revision becomes the etag only when calendar, resource and etag still match the written
 * version. An event edited meanwhile comes back unchanged.
 */
internal fun afterGridResourceWrite(event: CalendarEvent, expected: CalendarEvent, revision: String): CalendarEvent = with(event) {
    if (calendarId == expected.calendarId && resourceId == expected.resourceId && etag == expected.etag) {
        copy(etag = revision)
    } else {
        this
    }
}

/**
 * Returns the start minute of day and a card length. For a 09:30–09:40 event, start is 570 and the
 * maximum is 870. The 10 requested minutes are raised to the minimum of 20, giving 570 to 20.
 * Multi-day events run to midnight.
 */
internal fun calendarGridCardMinutes(event: CalendarEvent): Pair<Int, Int> {
    fun Long.minuteOfDay(): Int {
        val time = calendarInputTime(this)
        return time.substringBefore(':').toInt() * 60 + time.substringAfter(':').toInt()
    }

    val startMinute = event.startEpochMillis.minuteOfDay()
    val maximumMinutes = 24 * 60 - startMinute
    val endMinute = if (displayStartDate(event) == displayEndDate(event)) {
        event.endEpochMillis.minuteOfDay()
    } else {
        24 * 60
    }
    // A non-positive same-day span falls back to the raw millisecond duration before clamping.
    val requestedMinutes = (endMinute - startMinute)
        .takeIf { it > 0 }
        ?: ((event.endEpochMillis - event.startEpochMillis) / 60_000L).toInt()
    val minimumMinutes = minOf(20, maximumMinutes)
    return startMinute to requestedMinutes.coerceIn(minimumMinutes, maximumMinutes)
}

/**
 * Timed events stay within their display day. Events in the all-day lane are shifted by whole days
 * only, and the minute delta is ignored there.
 */
internal fun calendarGridDragTime(
    event: CalendarEvent,
    mode: CalendarGridDrag,
    days: Int,
    minutes: Int
): CalendarEvent {
    if (calendarEventUsesAllDayLane(event)) {
        return calendarGridDragDayBar(event, mode, days)
    }

    val currentDuration = (event.endEpochMillis - event.startEpochMillis).coerceAtLeast(0L)
    // This is the current length, at least one minute and at most 15. A 5-minute event keeps 5,
    // and a 2-hour event may shrink to 15.
    val minimumDuration = minOf(currentDuration.coerceAtLeast(60_000L), 15 * 60_000L)
    val deltaMillis = minutes * 60_000L
    val dayStart = requireNotNull(calendarInputEpochMillis(displayStartDate(event), "00:00"))
    val nextDayStart = shiftCalendarDays(dayStart, 1L, "")

    return when (mode) {
        CalendarGridDrag.MOVE -> {
            val movedDayStart = shiftCalendarDays(dayStart, days.toLong(), "")
            val movedNextDayStart = shiftCalendarDays(movedDayStart, 1L, "")
            // The length is preserved, and the start is clamped so the moved event still ends by
            // the next midnight.
            val movedStart = (shiftCalendarDays(event.startEpochMillis, days.toLong(), "") + deltaMillis).coerceIn(
                movedDayStart,
                (movedNextDayStart - currentDuration).coerceAtLeast(movedDayStart)
            )
            event.copy(startEpochMillis = movedStart, endEpochMillis = movedStart + currentDuration)
        }
        CalendarGridDrag.START -> {
            val movedStart = (event.startEpochMillis + deltaMillis).coerceIn(
                dayStart,
                (event.endEpochMillis - minimumDuration).coerceAtLeast(dayStart)
            )
            event.copy(startEpochMillis = movedStart)
        }
        CalendarGridDrag.END -> {
            val movedEnd = (event.endEpochMillis + deltaMillis).coerceIn(
                (event.startEpochMillis + minimumDuration).coerceAtMost(nextDayStart),
                nextDayStart
            )
            event.copy(endEpochMillis = movedEnd)
        }
    }
}

/**
 * A zero day delta returns the event untouched, so a purely vertical drag does nothing here.
 */
private fun calendarGridDragDayBar(event: CalendarEvent, mode: CalendarGridDrag, days: Int): CalendarEvent {
    if (days == 0) return event

    // Only all-day events shift in their own zone and are re-anchored to midnight.
    val zoneId = event.timeZoneId.takeIf { event.allDay }.orEmpty()
    val originalStart = event.startEpochMillis
    val originalEnd = event.endEpochMillis
    val minimumDuration = (originalEnd - originalStart).coerceIn(60_000L, 15 * 60_000L)

    // All-day events are re-anchored to midnight after shifting.
    fun shift(epoch: Long, offset: Int): Long {
        val shifted = shiftCalendarDays(epoch, offset.toLong(), zoneId)
        return if (event.allDay) {
            requireNotNull(calendarInputEpochMillis(calendarInputDate(shifted, zoneId), "00:00", zoneId))
        } else {
            shifted
        }
    }

    return when (mode) {
        CalendarGridDrag.MOVE -> {
            val shiftedStart = shift(originalStart, days)
            val shiftedEnd = shift(originalEnd, days)
            event.copy(
                startEpochMillis = shiftedStart,
                endEpochMillis = if (shiftedEnd > shiftedStart) {
                    shiftedEnd
                } else if (event.allDay) {
                    shift(shiftedStart, 1)
                } else {
                    shiftedStart + minimumDuration
                }
            )
        }
        CalendarGridDrag.START -> {
            val proposedStart = shift(originalStart, days)
            // An all-day start may move no later than one day before its end.
            val boundaryEnd = if (event.allDay) shift(originalEnd, -1) else originalEnd - minimumDuration
            event.copy(startEpochMillis = proposedStart.coerceAtMost(boundaryEnd))
        }
        CalendarGridDrag.END -> {
            val proposedEnd = shift(originalEnd, days)
            val boundaryStart = if (event.allDay) shift(originalStart, 1) else originalStart + minimumDuration
            event.copy(endEpochMillis = proposedEnd.coerceAtLeast(boundaryStart))
        }
    }
}

/**
 * The pointer-input key includes the event and sizes, so a change to any of them restarts gesture
 * detection. If beginDrag returns false, the drag's moves and end are ignored.
 */
internal fun Modifier.calendarGridDrag(
    editing: CalendarGridEditing,
    event: CalendarEvent,
    mode: CalendarGridDrag,
    dayWidthPx: Int,
    hourHeightPx: Int
): Modifier = pointerInput(editing, event, mode, dayWidthPx, hourHeightPx) {
    var totalDrag = Offset.Zero
    var active = false
    fun finish(cancelled: Boolean) {
        if (!active) return
        active = false
        editing.endDrag(cancelled)
    }
    try {
        detectDragGestures(
            onDragStart = {
                totalDrag = Offset.Zero
                active = editing.beginDrag(event)
            },
            onDragEnd = { finish(cancelled = false) },
            onDragCancel = { finish(cancelled = true) },
            onDrag = { change, amount ->
                if (active) {
                    change.consume()
                    totalDrag += amount
                    editing.dragByPixels(
                        mode,
                        totalDrag.x,
                        totalDrag.y,
                        dayWidthPx.toFloat(),
                        hourHeightPx.toFloat()
                    )
                }
            }
        )
    } finally {
        // This also runs when the gesture coroutine is cancelled, and the active flag ensures
        // endDrag fires only once.
        finish(cancelled = true)
    }
}
