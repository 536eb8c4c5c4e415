package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AndroidMorgaCloudService.confirmTeamCalendarPeer(session: MorgaCloudSession, vaultKey: String, code: String, calendarId: String) {
    // Returns nothing; a failure reaches the caller only as an exception.
    withContext(Dispatchers.IO) {
        client.confirmTeamCalendarPeer(session.accessToken, session.userId, vaultKey, code, calendarId)
    }
}
