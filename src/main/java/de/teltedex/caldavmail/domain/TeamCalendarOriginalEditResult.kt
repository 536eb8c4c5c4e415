/*
 * Bundles one edit's record id, revision, new and previous events and feed; toString hides every
 * field.
 */
package de.teltedex.caldavmail.domain

data class TeamCalendarOriginalEditResult(
    val recordId: String,
    val revision: Long,
    val event: CalendarEvent?,
    val feed: TeamCalendarFeed,
    val previous: CalendarEvent?,
) {
    override fun toString(): String = "TeamCalendarOriginalEditResult([redacted])"
}
