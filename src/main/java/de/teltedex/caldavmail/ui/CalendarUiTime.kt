/*
 * Groups calendar events into window days and weeks, lays out one week's events as bar rows, and
 * formats dates, times and reminder labels for the calendar UI. Most functions first turn an event
 * into a range of day indices relative to a CalendarWindow through calendarEventDayRange and then
 * work only with those indices. The rest copies an event to another date, keeps or moves the
 * anchor of the day-mode preload range, and resolves the timestamp the editor should save.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.calendarBaseUid
import de.teltedex.caldavmail.domain.currentMorgaEpochMillis
import de.teltedex.caldavmail.domain.isLocalSeriesMaster
import de.teltedex.caldavmail.domain.lastIncludedMillis
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

/**
 * The window runs from midnight of the first grid day to the all-day end of the last grid day, and
 * the function returns null if either date cannot be converted.
 */
internal fun CalendarMonthGrid.eventWindow(): CalendarWindow? {
    val start = calendarInputEpochMillis(days.first().date, "00:00") ?: return null
    val end = calendarAllDayEndEpochMillis(days.last().date) ?: return null
    return CalendarWindow(start, end, label, 0, days.size)
}

internal fun calendarEventsByDay(
    window: CalendarWindow,
    events: List<CalendarEvent>,
): List<List<CalendarEvent>> {
    val buckets = List(window.dayCount) { mutableListOf<CalendarEvent>() }
    events.forEach { event ->
        val range = calendarEventDayRange(event, window)
        // Day indices are clipped to the buckets, so an event with range -2..1 in a 7-day window
        // fills buckets 0 and 1. A range of 9..10 gives the empty loop 9..6 and adds nothing.
        for (day in range.first.coerceAtLeast(0)..range.last.coerceAtMost(buckets.lastIndex)) {
            buckets[day].add(event)
        }
    }
    // False sorts before true, so all-day events come first in each day. The sort is stable, so
    // the input order holds within each group.
    return buckets.map { bucket -> bucket.sortedBy { !it.allDay } }
}

/**
 * Ordnet die Termine den Wochen aus [weekOffsets] zu, gezählt ab dem ersten
 * Tag von [origin].
 */
internal fun calendarEventsByWeek(
    origin: CalendarWindow,
    events: List<CalendarEvent>,
    weekOffsets: IntRange,
): Map<Int, List<CalendarEvent>> {
    return buildMap<Int, MutableList<CalendarEvent>> {
        events.forEach { event ->
            val range = calendarEventDayRange(event, origin)
            // floorDiv keeps days before the origin in negative weeks, so day -1 maps to week -1
            // and not week 0. If the clamped first week is after the last week, the loop is empty
            // and no entry is made.
            val firstWeek = maxOf(weekOffsets.first, Math.floorDiv(range.first, 7))
            val lastWeek = minOf(weekOffsets.last, Math.floorDiv(range.last, 7))
            for (week in firstWeek..lastWeek) {
                getOrPut(week) { mutableListOf() }.add(event)
            }
        }
    }
}

/** Schlüssel aus Kalender, UID und Start, getrennt durch das Unit-Separator-Zeichen. */
internal fun calendarEventEditorKey(event: CalendarEvent): String =
    "${event.calendarId}\u001f${event.uid}\u001f${event.startEpochMillis}"

/**
 * Termine am Starttag von [current], ohne doppelte Einträge, nach Start und
 * Titel sortiert. Bei lokalen Serien-Mastern entfällt die gleichzeitige Instanz.
 */
internal fun calendarEditorDayEvents(
    window: CalendarWindow,
    current: CalendarEvent,
    events: List<CalendarEvent>,
): List<CalendarEvent> {
    val day = calendarEventDayRange(current, window).first
    // A local series master drops the event in the same calendar with the master's base UID and
    // the same start, because that is the instance at the master's own slot.
    val candidates = if (isLocalSeriesMaster(current)) {
        events.filterNot {
            it.calendarId == current.calendarId &&
                calendarBaseUid(it) == current.uid &&
                it.startEpochMillis == current.startEpochMillis
        }
    } else events
    // current comes first, so distinctBy keeps current over any other event with the same editor
    // key.
    return (listOf(current) + candidates)
        .filter { calendarEventOccursOnDay(it, window, day) }
        .distinctBy { calendarEventEditorKey(it) }
        .sortedWith(compareBy<CalendarEvent> { it.startEpochMillis }.thenBy { it.title })
}

/**
 * Verteilt die Termine einer Woche auf Balkenreihen. Was in keiner Reihe
 * mehr Platz findet, wird je Tag als verborgen gezählt.
 */
internal fun calendarWeekLayout(
    window: CalendarWindow,
    firstDay: Int,
    events: List<CalendarEvent>,
    rowCapacity: Int,
    undatedTasks: List<CalendarEvent> = emptyList(),
): CalendarWeekLayout {
    // The last week of a window can be shorter than 7 days. weekEnd is an absolute day index in
    // the window, while the arrays use indices relative to firstDay.
    val dayCount = minOf(7, window.dayCount - firstDay)
    val weekEnd = firstDay + dayCount - 1
    val eventsByDay = List(dayCount) { mutableListOf<CalendarEvent>() }
    val hiddenByDay = IntArray(dayCount)
    val occupied = List(rowCapacity) { BooleanArray(dayCount) }
    val undated = undatedTasks.toHashSet()
    val taskRowEnd = IntArray(dayCount)
    // Only events that overlap firstDay..weekEnd are kept. The stable sort (all-day, then undated
    // tasks, then the rest) sets the order of the per-day lists.
    val ranges = (events + undatedTasks).mapNotNull { event ->
        val range = calendarEventDayRange(event, window)
        if (range.first <= weekEnd && range.last >= firstDay) event to range else null
    }.sortedBy { (event, _) ->
        when {
            event.allDay -> 0
            event in undated -> 1
            else -> 2
        }
    }
    // Bars are placed in this order: all-day events, then multi-day events, then undated tasks,
    // then single-day timed events. Within a group, earlier starts go first, and at equal starts
    // longer spans go first.
    val placementOrder = ranges.sortedWith(
        compareBy<Pair<CalendarEvent, IntRange>> { (event, range) ->
            when {
                event.allDay -> 0
                range.first != range.last -> 1
                event in undated -> 2
                else -> 3
            }
        }
            .thenBy { (_, range) -> range.first == range.last }
            .thenBy { (_, range) -> range.first }
            .thenByDescending { (_, range) -> range.last },
    )
    // Every overlapping event is listed for each of its visible days, whether or not it gets a
    // lane later.
    ranges.forEach { (event, range) ->
        val visible = maxOf(0, range.first - firstDay)..minOf(dayCount - 1, range.last - firstDay)
        visible.forEach { day -> eventsByDay[day].add(event) }
    }
    val bars = placementOrder.mapNotNull { (event, range) ->
        val days = maxOf(0, range.first - firstDay)..minOf(dayCount - 1, range.last - firstDay)
        val isUndated = event in undated
        // Aufgaben ohne Datum kommen unter die letzte belegte Reihe, eintägige Termine unter die Aufgaben.
        val minimumLane = when {
            // With no occupied row on the task's days, indexOfLast returns -1, so the minimum lane
            // is 0.
            isUndated -> occupied.indexOfLast { row -> days.any { row[it] } } + 1
            // Takes the highest task end row over the event's days, so the event sits below every
            // undated task on those days.
            !event.allDay && range.first == range.last -> days.maxOf { taskRowEnd[it] }
            else -> 0
        }
        // The event takes the first lane from the minimum whose cells are free on all its days.
        // With no such lane, each of its days counts one hidden event.
        val lane = (minimumLane until rowCapacity).firstOrNull { index ->
            days.none { occupied[index][it] }
        }
        if (lane == null) {
            days.forEach { hiddenByDay[it]++ }
            null
        } else {
            days.forEach { occupied[lane][it] = true }
            if (isUndated) days.forEach { taskRowEnd[it] = lane + 1 }
            // The last flag uses the full range and not the clipped days, so an event that spans
            // several days stays marked as multi-day even when only one of its days is in this
            // week.
            CalendarWeekBar(event, days, lane, range.first < range.last)
        }
    }
    return CalendarWeekLayout(bars, eventsByDay, hiddenByDay.toList())
}

internal fun CalendarEvent.displayStartDate(): String =
    calendarInputDate(startEpochMillis, if (allDay) calendarTimeZoneId(timeZoneId) else "")

/** Kalenderdatum des Endstichtags; ganztägige Enden sind exklusiv. */
internal fun CalendarEvent.displayEndDate(): String =
    if (allDay) {
        calendarInputDate(lastIncludedMillis(this), calendarTimeZoneId(timeZoneId))
    } else {
        calendarInputDate(endEpochMillis)
    }

/** The plain forms the grid, the previews and the conflict review call. */
@JvmName("displayStartDateOf")
internal fun displayStartDate(event: CalendarEvent): String = event.displayStartDate()

@JvmName("displayEndDateOf")
internal fun displayEndDate(event: CalendarEvent): String = event.displayEndDate()

internal fun calendarDayEventTimeLabel(
    event: CalendarEvent,
    window: CalendarWindow,
    day: Int,
    i18n: MorgaI18n,
): String {
    // The start is clipped to midnight and an end at or after the next midnight shows as 24:00. An
    // event from 22:00 the day before to 02:00 therefore reads "00:00 – 02:00" on its second day.
    if (event.allDay) return i18n.text("calendar.all_day")
    val dayStart = calendarCellStart(window, day, 0)
    val dayEnd = calendarCellStart(window, day + 1, 0)
    val start = calendarInputTime(event.startEpochMillis.coerceAtLeast(dayStart))
    if (event.endEpochMillis <= event.startEpochMillis) return start
    val end = if (event.endEpochMillis >= dayEnd) "24:00"
    else calendarInputTime(event.endEpochMillis)
    return "$start – $end"
}

internal fun calendarReminderLabel(minutes: Int?, i18n: MorgaI18n): String = when {
    minutes == null -> i18n.text("calendar.reminder_none")
    minutes == 0 -> i18n.text("calendar.reminder_at_start")
    // Days are checked before hours, so 1440 shows as 1 day and not 24 hours. 120 shows as 2
    // hours, and 90 shows as 90 minutes.
    minutes % 1_440 == 0 -> i18n.text("calendar.reminder_days", mapOf("count" to minutes / 1_440))
    minutes % 60 == 0 -> i18n.text("calendar.reminder_hours", mapOf("count" to minutes / 60))
    else -> i18n.text("calendar.reminder_minutes", mapOf("count" to minutes))
}

internal fun CalendarEvent.copyToCalendarDate(
    date: String,
    newUid: String,
    startTime: String? = null,
): CalendarEvent {
    val currentDate = requireNotNull(calendarDatePickerMillis(displayStartDate()))
    val targetDate = requireNotNull(calendarDatePickerMillis(date))
    // The day shift is the whole-day difference between the two picker dates. requireNotNull
    // throws if either date does not parse.
    val days = (targetDate - currentDate) / 86_400_000L
    val zone = if (allDay) calendarTimeZoneId(timeZoneId) else currentPlanningTimeZoneId()
    // The event keeps its time of day and moves by whole days in the zone when it is all-day, when
    // no time is given, or when the given time equals the current start time. Otherwise the new
    // date and time are parsed together.
    val targetStart = if (allDay || startTime == null ||
        startTime == calendarInputTime(startEpochMillis)
    ) {
        shiftCalendarDays(startEpochMillis, days, zone)
    } else requireNotNull(calendarInputEpochMillis(date, startTime))
    // A negative span counts as zero. An end that does not fall after the start is replaced by
    // start plus this duration.
    val duration = (endEpochMillis - startEpochMillis).coerceAtLeast(0L)
    val targetEnd = if (allDay) shiftCalendarDays(endEpochMillis, days, zone)
    else targetStart + duration
    // The copy takes the new UID and keeps the content, reminder, attachments and all-day flag.
    // The three positional values after timeZoneId are set to fixed values and not copied.
    return CalendarEvent(
        newUid,
        calendarId,
        title,
        description,
        location,
        targetStart,
        if (targetEnd <= targetStart) targetStart + duration else targetEnd,
        timeZoneId,
        "",
        emptyList(),
        0,
        reminderMinutes = reminderMinutes,
        attachments = attachments,
        allDay = allDay,
    )
}

/**
 * Picker-Monat: lädt den Cache und zeigt ihn, sofern die Koroutine noch aktiv ist.
 */
internal suspend fun publishCalendarPickerMonth(
    loadCached: suspend () -> List<CalendarEvent>,
    show: (List<CalendarEvent>) -> Unit,
) {
    val cached = loadCached()
    // ensureActive throws if the coroutine was cancelled during the load, so show never gets a
    // result after cancellation.
    coroutineContext.ensureActive()
    show(cached)
}

/** Vorladereichweite des Tagesmodus in Tagen vor und nach dem Anker. Die
 *  Reserve löst das Verschieben des Ankers vor dem Rand des geladenen Bereichs aus. */
internal const val CalendarDayPreloadBefore = 8 * 7          // 56
internal const val CalendarDayPreloadAfter = 13 * 6          // 78
private const val CalendarDayPreloadReserve = 14

internal fun calendarDayWindow(amount: Int, dayOffset: Int): CalendarWindow =
    calendarDayWindowAt(currentMorgaEpochMillis(), amount, dayOffset)

/** Behält den Anker, solange der sichtbare Tag innerhalb des Vorladebereichs abzüglich Reserve liegt. */
internal fun calendarDayPreloadAnchor(anchor: Int, visibleDay: Int): Int {
    // For anchor 100 the safe range is 58..164. Visible day 164 keeps the anchor, and day 165
    // becomes the new anchor.
    val safeStart = anchor - CalendarDayPreloadBefore + CalendarDayPreloadReserve
    val safeEnd = anchor + CalendarDayPreloadAfter - CalendarDayPreloadReserve
    return if (visibleDay in safeStart..safeEnd) anchor else visibleDay
}

/**
 * Zeitpunkt aus dem Editor. Bei unveränderten Eingaben bleibt der ursprüngliche
 * Zeitpunkt; sonst gilt die einzige oder die ausgewählte Ortszeit-Option.
 */
internal fun calendarEditorTime(
    originalEpoch: Long?,
    date: String,
    time: String,
    initialDate: String,
    initialTime: String,
    sameAllDay: Boolean,
    choices: List<CalendarLocalTimeChoice>?,
    selectedEpoch: Long?,
): Long? {
    // If nothing changed, the original epoch is returned even when the local time is ambiguous
    // now.
    if (originalEpoch != null && sameAllDay && date == initialDate && time == initialTime) {
        return originalEpoch
    }
    choices ?: return null
    // A single choice wins regardless of the selection. With several choices and no match for
    // selectedEpoch, the result is null.
    choices.singleOrNull()?.let { return it.epochMillis }
    return choices.firstOrNull { it.epochMillis == selectedEpoch }?.epochMillis
}
