package de.teltedex.caldavmail.domain

suspend fun getCalendarAttachment(
    session: MorgaCloudSession,
    id: String,
): MorgaVaultCipher =
    AndroidMorgaCloudService.client.getCalendarAttachment(
        session.accessToken,
        id,
    ).toDomain()
