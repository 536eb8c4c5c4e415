/*
 * Registers calendar file references for a collection: each sync change is converted with
 * toProtocolChange and sent with the session's access token.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
internal suspend fun MorgaCloudClient.registerCalendarFileReferences(
    session: MorgaCloudSession,
    collectionId: String,
    records: List<MorgaSyncChange>,
) {
    AndroidMorgaCloudService.client.registerCalendarFileReferences(
        session.accessToken,
        collectionId,
        records.map { it.toProtocolChange() },
    )
}
