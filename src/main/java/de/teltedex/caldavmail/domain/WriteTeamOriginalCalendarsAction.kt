/*
 * Captures one edit of a team original event and, when invoked, forwards it unchanged to the
 * hosted DAV team calendars.
 */
package de.teltedex.caldavmail.domain

internal class WriteTeamOriginalCalendarsAction(
    private val id: String,
    private val revision: Long,
    private val event: CalendarEvent,
    private val occurrence: CalendarEvent?,
    private val participant: String,
    private val confirmCreate: Boolean,
) {
    suspend operator fun invoke(calendars: MorgaHostedDavTeamCalendars): TeamCalendarOriginalEditResult = calendars.edit(
        id = id,
        revision = revision,
        event = event,
        occurrence = occurrence,
        participant = participant,
        confirmCreate = confirmCreate,
    )
}
