/*
 * Returns the device ids the service lists for this session, sending only its access token.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
internal suspend fun MorgaCloudClient.listKnownDeviceIds(session: MorgaCloudSession): List<String> =
    AndroidMorgaCloudService.client.listDeviceIds(session.accessToken)
