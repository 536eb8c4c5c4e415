package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AndroidMorgaCloudService.enableTeamCalendarIdentity(session: MorgaCloudSession, vaultKey: String): String =
    withContext(Dispatchers.IO) {
        // The client's string result is returned unchanged; the call runs on IO.
        client.enableTeamCalendarIdentity(session.accessToken, session.userId, vaultKey)
    }
