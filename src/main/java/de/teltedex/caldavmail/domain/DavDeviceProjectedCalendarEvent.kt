/*
 * Holds one projected occurrence's values, attendees and reminders, and computes a derived flag
 * plus an entity key from the uid, the all-day value and the original start.
 */
package de.teltedex.caldavmail.domain

/** Projected calendar event occurrence with its values, attendees and reminders. */
data class DavDeviceProjectedCalendarEvent(
    val originalComponent: CalendarOriginalComponent,
    val originalStart: Long?,
    val values: Map<String, String>,
    val attendees: List<Map<String, String>>,
    val reminders: List<Map<String, String>>,
) {
    /**
     * True only when an original start is set and the recurrence id is empty, e.g. start 1000 with
     * recurrenceId "" gives true.
     */
    val derived: Boolean get() = originalStart != null && originalComponent.recurrenceId.isEmpty()
    /**
     * The all-day flag holds only for the exact value "1"; a missing key counts as false.
     */
    val entityKey: String
        get() = davCalendarOccurrenceEntityKey(
            originalComponent.uid,
            values["originalAllDay"] == "1",
            originalStart,
        )
}
