/*
 * Creates a team calendar for the session's user on the IO dispatcher and returns a domain summary
 * of it.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MorgaCloudClient.createTeamCalendar(
    session: MorgaCloudSession,
    vaultKey: String,
    id: String,
    name: String
): TeamCalendarSummary = withContext(Dispatchers.IO) {
    val calendar = createTeamCalendar(session.accessToken, session.userId, vaultKey, id, name)
    // Copies only the id, name, shared flag and kind from the protocol result.
    TeamCalendarSummary(calendar.calendarId(), calendar.name(), calendar.shared(), calendar.kind())
}
