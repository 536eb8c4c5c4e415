package de.teltedex.caldavmail.domain

/**
 * Only the session's access token is sent; the refresh token is not.
 */
internal suspend fun listKnownDeviceIds(session: MorgaCloudSession): List<String> =
    AndroidMorgaCloudService.client.listDeviceIds(session.accessToken)
