/*
 * Registers a push token with AndroidMorgaCloudService.client, passing the session's access token.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
internal suspend fun MorgaCloudClient.registerPushToken(session: MorgaCloudSession, token: String) {
    AndroidMorgaCloudService.client.registerPushToken(session.accessToken, token)
}
