/*
 * Groups conflicting original sources and stored events; count totals both lists.
 */
package de.teltedex.caldavmail.domain

data class CalendarCloudConflictOverview(
    val sources: List<CalendarOriginalSourceConflict>,
    val events: List<StoredCalendarEvent>,
) {
    val count: Int
        get() = sources.size + events.size
}
