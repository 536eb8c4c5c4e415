package de.teltedex.caldavmail.domain

private suspend fun rotateTeamCalendarKeys(
    session: MorgaCloudSession,
    masterKey: String,
    collectionId: String,
): TeamCalendarSharing = AndroidMorgaCloudService.client.rotateTeamCalendarKeys(
    session.accessToken,
    session.userId,
    masterKey,
    collectionId,
).toDomain()
