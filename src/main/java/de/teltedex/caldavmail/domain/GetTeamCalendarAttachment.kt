package de.teltedex.caldavmail.domain

/**
 * Like getCalendarAttachment but also takes a calendarId. Only the access token leaves the
 * session.
 */
suspend fun getTeamCalendarAttachment(
    session: MorgaCloudSession,
    calendarId: String,
    id: String,
): MorgaVaultCipher =
    AndroidMorgaCloudService.client.getTeamCalendarAttachment(
        session.accessToken,
        calendarId,
        id,
    ).toDomain()
