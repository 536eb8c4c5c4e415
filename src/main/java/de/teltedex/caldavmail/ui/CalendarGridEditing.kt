/*
 * Holds the Compose-observable state for editing event times in a calendar grid: a selection
 * pairing the original and proposed event, an undo history, and an in-progress drag. A drag starts
 * with beginDrag on the current proposal. Then drag or dragByPixels recompute the proposal from
 * the fixed anchor. Finally endDrag either restores the anchor or passes the changed event to the
 * callback.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.sameStoredOccurrence
import kotlin.math.roundToInt

class CalendarGridEditing(
    private val onDragFinished: (CalendarEvent) -> Unit = {}
) {
    var active by mutableStateOf(false)
    var selection by mutableStateOf<CalendarGridTimeChange?>(null)
    var history by mutableStateOf(emptyList<CalendarGridTimeChange>())
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var dragAnchor by mutableStateOf<CalendarEvent?>(null)
        private set

    // Non-null only mid-drag, and only once the proposal differs from the anchor.
    val preview: CalendarEvent?
        get() = selection?.proposed?.takeIf { dragAnchor != null && it != dragAnchor }

    fun select(event: CalendarEvent?) {
        selection = event?.let(::CalendarGridTimeChange)
    }

    fun beginDrag(event: CalendarEvent): Boolean {
        // A drag can start only when idle, when no other drag is running, and from the event
        // currently proposed.
        if (busy || dragAnchor != null || selection?.proposed != event) return false
        dragAnchor = event
        return true
    }

    fun drag(mode: CalendarGridDrag, days: Int, minutes: Int) {
        val anchor = dragAnchor ?: return
        // Offsets apply to the anchor rather than the last proposal, so they are totals since the
        // drag began.
        selection = selection?.copy(proposed = calendarGridDragTime(anchor, mode, days, minutes))
    }

    // All-day events move by whole days only; timed events snap vertically to quarter hours.
    fun dragByPixels(mode: CalendarGridDrag, x: Float, y: Float, dayWidth: Float, hourHeight: Float) {
        val anchor = dragAnchor ?: return
        val allDay = calendarEventUsesAllDayLane(anchor)
        // A timed resize ignores horizontal movement.
        val days = if (allDay || mode == CalendarGridDrag.MOVE) (x / dayWidth).roundToInt() else 0
        // For example, y=90 with hourHeight=60 gives 6 quarters, so 90 minutes.
        val minutes = if (allDay) 0 else (y / hourHeight * 4f).roundToInt() * 15
        drag(mode, days, minutes)
    }

    fun endDrag(cancelled: Boolean) {
        val anchor = dragAnchor ?: return
        if (cancelled) selection = selection?.copy(proposed = anchor)
        dragAnchor = null
        // Only a finished drag that changed the event reaches the callback.
        if (!cancelled) selection?.proposed?.takeIf { it != anchor }?.let(onDragFinished)
    }

    fun eventInGrid(event: CalendarEvent): CalendarEvent {
        val edit = selection ?: return event
        // While dragging, the stored slot keeps drawing the anchor, and the moving copy comes from
        // preview.
        return if (event sameStoredOccurrence edit.original) dragAnchor ?: edit.proposed else event
    }

    fun recordUndo(restored: CalendarEvent) {
        // Drops the newest entry, then refreshes the latest remaining entry for that occurrence if
        // its times equal the restored ones.
        val remaining = history.dropLast(1)
        val matching = remaining.indexOfLast { it.proposed sameStoredOccurrence restored }
        history = remaining.getOrNull(matching)
            ?.takeIf { it.proposed.startEpochMillis == restored.startEpochMillis && it.proposed.endEpochMillis == restored.endEpochMillis }
            ?.let { remaining.toMutableList().also { edits -> edits[matching] = it.copy(proposed = restored) } }
            ?: remaining
    }

    fun advanceResourceRevision(expected: CalendarEvent, revision: String) {
        // Passes each stored event through afterGridResourceWrite so later edits carry the new
        // revision.
        history = history.map { edit ->
            edit.copy(proposed = afterGridResourceWrite(edit.proposed, expected, revision))
        }
        selection = selection?.let {
            CalendarGridTimeChange(
                original = afterGridResourceWrite(it.original, expected, revision),
                proposed = afterGridResourceWrite(it.proposed, expected, revision)
            )
        }
    }
}
