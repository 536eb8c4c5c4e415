package de.teltedex.caldavmail.domain

/**
 * Unlike the sharing calls, no user id is sent here, only the access token.
 */
private suspend fun registerPushToken(session: MorgaCloudSession, token: String) {
    AndroidMorgaCloudService.client.registerPushToken(session.accessToken, token)
}
