package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MorgaCloudClient.teamCalendarSharing(
    session: MorgaCloudSession,
    key: String,
    id: String,
): TeamCalendarSharing = withContext(Dispatchers.IO) {
    AndroidMorgaCloudService.client.getTeamCalendarSharing(
        session.accessToken,
        session.userId,
        key,
        id,
    ).toDomain()
}
