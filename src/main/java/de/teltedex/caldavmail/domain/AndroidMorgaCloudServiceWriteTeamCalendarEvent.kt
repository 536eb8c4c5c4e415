/*
 * Writes a team calendar event record at a given revision on the IO dispatcher, passing the
 * session token and user id with the key and the calendar and record ids.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MorgaCloudClient.writeTeamCalendarEvent(
    session: MorgaCloudSession,
    key: String,
    calendarId: String,
    recordId: String,
    revision: Long,
    busy: String?,
    details: String?,
): Long = withContext(Dispatchers.IO) {
    // busy and details may be null here and go to the client as they are; the Long the client
    // returns becomes this wrapper's result.
    AndroidMorgaCloudService.client.writeTeamCalendarEvent(
        session.accessToken,
        session.userId,
        key,
        calendarId,
        recordId,
        revision,
        busy,
        details,
    )
}
