package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
internal suspend fun MorgaCloudClient.rotateTeamCalendarKeys(
    session: MorgaCloudSession,
    masterKey: String,
    collectionId: String,
): TeamCalendarSharing = AndroidMorgaCloudService.client.rotateTeamCalendarKeys(
    session.accessToken,
    session.userId,
    masterKey,
    collectionId,
).toDomain()
