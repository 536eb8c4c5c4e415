/*
 * Bundles a record change with its prior revision, the resulting or deleted event and an optional
 * feed, while toString hides all fields.
 */
package de.teltedex.caldavmail.domain

data class TeamCalendarGridCommit(
    val calendarId: String,
    val recordId: String,
    val previousRevision: Long,
    val record: TeamCalendarPayload?,
    val event: CalendarEvent?,
    val deletedEvent: CalendarEvent? = null,
    val feed: TeamCalendarFeed? = null
) {
    override fun toString(): String =
        "TeamCalendarGridCommit([redacted])"
}
