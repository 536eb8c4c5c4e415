/*
 * Pairs an invitation event with the start and end date/time text shown in a time-proposal form.
 * Every edit keeps the typed values. The event's epoch bounds change only when both ends parse and
 * the end is after the start. Otherwise an error key is set and the event keeps its last valid
 * times.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

data class InvitationProposalInput(
    val event: CalendarEvent,
    val start: CalendarDateTimeValue,
    val end: CalendarDateTimeValue,
    val errorKey: String? = null,
) {
    fun edit(
        start: CalendarDateTimeValue = this.start,
        end: CalendarDateTimeValue = this.end,
    ): InvitationProposalInput {
        // All-day events are resolved in the event's own time zone.
        val zone = if (event.allDay) event.timeZoneId.orEmpty() else ""
        // For all-day events the start is pinned to midnight, so any typed start time is ignored.
        val startMillis = calendarInputEpochMillis(start.date, if (event.allDay) "00:00" else start.time, zone)
        val endMillis = if (event.allDay) {
            calendarAllDayEndEpochMillis(end.date, zone)
        } else {
            calendarInputEpochMillis(end.date, end.time)
        }
        return if (startMillis == null || endMillis == null) {
            copy(start = start, end = end, errorKey = "calendar.invalid_date_time")
        } else if (endMillis <= startMillis) {
            copy(start = start, end = end, errorKey = "calendar.end_after_start")
        } else {
            copy(
                event = event.copy(startEpochMillis = startMillis, endEpochMillis = endMillis),
                start = start,
                end = end,
                errorKey = null,
            )
        }
    }

    companion object {
        fun from(event: CalendarEvent): InvitationProposalInput {
            val start = CalendarDateTimeValue(event.displayStartDate(), calendarInputTime(event.startEpochMillis))
            val end = CalendarDateTimeValue(event.displayEndDate(), calendarInputTime(event.endEpochMillis))
            // An event whose end is at or before its start opens with the error already set,
            // without re-parsing the text.
            val errorKey = if (event.endEpochMillis <= event.startEpochMillis) "calendar.end_after_start" else null
            return InvitationProposalInput(event, start, end, errorKey)
        }
    }
}
