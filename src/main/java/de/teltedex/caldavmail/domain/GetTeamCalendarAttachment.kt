/*
 * Fetches a team calendar's attachment by calendar id and attachment id, sending only the
 * session's access token, and maps it to the domain cipher.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
internal suspend fun MorgaCloudClient.getTeamCalendarAttachment(
    session: MorgaCloudSession,
    calendarId: String,
    id: String,
): MorgaVaultCipher =
    AndroidMorgaCloudService.client.getTeamCalendarAttachment(
        session.accessToken,
        calendarId,
        id,
    ).toDomain()
