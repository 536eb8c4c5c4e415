/*
 * Pushes domain sync changes with the session's access token and no expected revision, after
 * converting them to protocol changes.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
internal suspend fun MorgaCloudClient.pushSyncRecords(
    session: MorgaCloudSession,
    changes: List<MorgaSyncChange>,
): MorgaSyncApplyResult {
    val data = AndroidMorgaCloudService.client.pushSyncRecords(session.accessToken, changes.map { it.toProtocolChange() })
    // Applied records and the server's current revision become the domain apply result.
    return morgaSyncApplyResult(
        data.applied.map { record ->
            MorgaSyncAppliedRecord(record.type, record.id, record.revision)
        },
        data.currentRevision,
    )
}
