/*
 * Fetches sync records on the IO dispatcher, passing sinceRevision and limit straight to the
 * client, and converts the result into a domain batch.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MorgaCloudClient.downloadSyncRecords(session: MorgaCloudSession, sinceRevision: Long, limit: Int): MorgaSyncBatch =
    withContext(Dispatchers.IO) {
        getSyncRecords(session.accessToken, sinceRevision, limit).toDomain()
    }
