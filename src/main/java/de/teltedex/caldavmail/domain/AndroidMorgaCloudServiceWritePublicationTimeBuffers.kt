package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AndroidMorgaCloudService.writePublicationTimeBuffers(
    session: MorgaCloudSession,
    key: String,
    calendarId: String,
    recordId: String,
    revision: Long,
    busy: String,
    details: String,
): Long = withContext(Dispatchers.IO) {
    // This is the same client call as writeTeamCalendarEvent, differing only by the trailing true
    // argument.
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
