/*
 * Sends a hosted DAV call with a method, endpoint, query, optional body and optional sync changes,
 * and returns the response string from AndroidMorgaCloudService.client.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
internal suspend fun MorgaCloudClient.hostedDavRequest(session: MorgaCloudSession, method: String, endpoint: String, query: Map<String, String>, body: String?, changes: List<MorgaSyncChange>?): String =
    AndroidMorgaCloudService.client.requestHostedDav(session, method, endpoint, query, body, changes)
