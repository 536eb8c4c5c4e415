package de.teltedex.caldavmail.domain

/**
 * Both the access and the refresh token of the session are handed over.
 */
internal suspend fun logout(session: MorgaCloudSession): Unit =
    AndroidMorgaCloudService.client.logout(session.accessToken, session.refreshToken)
