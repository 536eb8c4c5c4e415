/*
 * Uploads a team calendar's encrypted attachment, keyed by calendar id, with the session token and
 * the cipher's protocol form.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
internal suspend fun MorgaCloudClient.putTeamCalendarAttachment(session: MorgaCloudSession, calendarId: String, cipher: MorgaVaultCipher) {
    AndroidMorgaCloudService.client.putTeamCalendarAttachment(session.accessToken, calendarId, cipher.toProtocol())
}
