/*
 * Publishes events to the calendar named by a target. It reads the earlier published calendar if
 * there is one, builds records from the events against it, sends them with publishCalendar and
 * returns a summary of the result.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import de.teltedex.caldavmail.protocol.TeamCalendarCrypto

internal suspend fun MorgaCloudClient.publishExistingCalendar(
    target: CalendarPublicationTarget,
    session: MorgaCloudSession,
    key: String,
    events: List<CalendarEvent>,
    separate: Boolean,
    name: String,
    sourceOrigin: String,
): TeamCalendarSummary {
    // A revision above zero marks an earlier publication; readTeamCalendars is asked for that
    // single id, and single() throws unless exactly one calendar comes back.
    val previous = target.takeIf { it.revision > 0 }
        ?.let { readTeamCalendars(session, key, listOf(it.id), listOf(it.id)).single() }
    // Whether the summary is public (not separate) goes along with publishCalendar; record ids
    // depend on key, user and calendar id.
    val records = calendarPublicationRecords(
        calendarId = target.id,
        events = events,
        previous = previous,
        idForOccurrence = { TeamCalendarCrypto.publicationRecordId(key, session.userId, target.id, it) },
    ).map { MorgaCloudClient.PublicationEvent(it.id, it.busy, it.details) }
    // The target's revision and digest go along with the records.
    val calendar = publishCalendar(
        session.accessToken,
        session.userId,
        key,
        target.id,
        name,
        target.revision,
        target.digest,
        records,
        separate,
        sourceOrigin,
    )
    return TeamCalendarSummary(calendar.calendarId(), calendar.name(), calendar.shared(), calendar.kind())
}
