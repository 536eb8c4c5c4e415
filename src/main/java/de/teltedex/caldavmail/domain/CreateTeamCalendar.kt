package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AndroidMorgaCloudService.createTeamCalendar(
    session: MorgaCloudSession,
    vaultKey: String,
    id: String,
    name: String
): TeamCalendarSummary = withContext(Dispatchers.IO) {
    val calendar = client.createTeamCalendar(session.accessToken, session.userId, vaultKey, id, name)
    // Uses the server's returned id and name, not the requested arguments, for the summary.
    TeamCalendarSummary(calendar.calendarId(), calendar.name(), calendar.shared(), calendar.kind())
}
