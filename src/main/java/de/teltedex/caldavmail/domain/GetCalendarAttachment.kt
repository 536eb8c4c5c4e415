/*
 * Fetches a calendar attachment by id, sending only the session's access token, and maps it to the
 * domain cipher.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
internal suspend fun MorgaCloudClient.getCalendarAttachment(
    session: MorgaCloudSession,
    id: String,
): MorgaVaultCipher =
    AndroidMorgaCloudService.client.getCalendarAttachment(
        session.accessToken,
        id,
    ).toDomain()
