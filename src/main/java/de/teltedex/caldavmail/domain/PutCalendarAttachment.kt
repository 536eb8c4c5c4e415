/*
 * Uploads an encrypted calendar attachment under the given id, sending the session token and the
 * cipher's protocol form.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
internal suspend fun MorgaCloudClient.putCalendarAttachment(session: MorgaCloudSession, id: String, cipher: MorgaVaultCipher) {
    AndroidMorgaCloudService.client.putCalendarAttachment(session.accessToken, id, cipher.toProtocol())
}
