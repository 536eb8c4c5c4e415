/*
 * Pushes calendar sync changes through the shared cloud client, tagged with the expected calendar
 * revision, and turns the reply into a domain apply result.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
internal suspend fun MorgaCloudClient.pushCalendarSyncRecords(
    session: MorgaCloudSession,
    expectedCalendarRevision: Long,
    changes: List<MorgaSyncChange>,
): MorgaSyncApplyResult {
    val data = AndroidMorgaCloudService.client.pushCalendarSyncRecords(
        session.accessToken,
        expectedCalendarRevision,
        changes.map { it.toProtocolChange() },
    )
    // Applied records keep their type, id and revision, paired with the server's current revision.
    return morgaSyncApplyResult(
        data.applied.map { record ->
            MorgaSyncAppliedRecord(record.type, record.id, record.revision)
        },
        data.currentRevision,
    )
}
