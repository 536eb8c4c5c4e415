/*
 * Writes publication time buffers as a team calendar event on the IO dispatcher, requiring
 * non-null busy and details strings and returning the client's Long result.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MorgaCloudClient.writePublicationTimeBuffers(
    session: MorgaCloudSession,
    key: String,
    calendarId: String,
    recordId: String,
    revision: Long,
    busy: String,
    details: String,
): Long = withContext(Dispatchers.IO) {
    // Same client call as writeTeamCalendarEvent, plus a trailing true argument; the other wrapper
    // omits that argument and accepts null busy and details.
    AndroidMorgaCloudService.client.writeTeamCalendarEvent(
        session.accessToken,
        session.userId,
        key,
        calendarId,
        recordId,
        revision,
        busy,
        details,
        true,
    )
}
