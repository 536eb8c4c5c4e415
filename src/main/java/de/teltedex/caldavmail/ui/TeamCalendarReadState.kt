package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.TeamCalendarFeed

/**
 * Before loaded is true, the empty default list never reports lost write access.
 */
data class TeamCalendarReadState(
    val calendars: List<TeamCalendarFeed> = emptyList(),
    val error: String? = null,
    val loaded: Boolean = false,
) {
    // A team calendar has lost write access once loaded feeds no longer contain it as writable.
    fun lostWriteAccess(calendarId: String): Boolean = loaded && calendarId.startsWith("team-calendar:") && calendars.none { it.sourceId == calendarId && it.canWrite }
}
