package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AndroidMorgaCloudService.downloadSyncRecords(session: MorgaCloudSession, sinceRevision: Long, limit: Int): MorgaSyncBatch =
    withContext(Dispatchers.IO) {
        // Only the access token is sent here; the session's user id is not.
        client.getSyncRecords(session.accessToken, sinceRevision, limit).toDomain()
    }
