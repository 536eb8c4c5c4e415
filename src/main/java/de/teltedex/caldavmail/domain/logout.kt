/*
 * Ends the session at the service by sending both its access token and its refresh token.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
internal suspend fun MorgaCloudClient.logout(session: MorgaCloudSession): Unit =
    AndroidMorgaCloudService.client.logout(session.accessToken, session.refreshToken)
