package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AndroidMorgaCloudService.teamCalendarContactStatus(
    session: MorgaCloudSession,
    email: String,
): String = withContext(Dispatchers.IO) {
    // Unlike the other calls here, this one sends no user id.
    AndroidMorgaCloudService.client.teamCalendarContactStatus(session.accessToken, email)
}
