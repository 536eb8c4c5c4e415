/*
 * Restricts calendar attachment access to one file scope (collection, epoch, optional uri,
 * optional operation with expected revision) whose parameters go with every file request.
 * Downloads pass through a per-instance cache and record each verified id, which fileIds lists
 * sorted. serviceAdapter delegates all other calls to the wrapped service; uploads need an
 * operation and are read back afterwards.
 */
package de.teltedex.caldavmail.domain

class MorgaHostedDavFiles(
    private val http: MorgaHostedDavHttp,
    collectionId: String,
    epoch: Long,
    operation: String?,
    uri: String?,
    expectedRevision: Long?,
) {
    private val writable = operation != null
    private val scope: Map<String, String>
    private val cached = mutableMapOf<String, MorgaVaultCipher>()
    private val referenced = mutableSetOf<String>()

    init {
        // A uri must be non-blank when given and is required whenever an operation is set; epoch
        // must be positive.
        require((uri == null || uri.isNotBlank()) && epoch > 0 && (operation == null || uri != null))
        // Operation and expected revision come together or not at all; a revision of 0 is
        // accepted.
        require((operation == null && expectedRevision == null) ||
            (operation != null && operation.isNotBlank() && expectedRevision != null && expectedRevision >= 0))
        scope = mapOf("collection_id" to collectionId, "epoch" to epoch.toString()) +
            (uri?.let { mapOf("uri" to it) }.orEmpty()) +
            (operation?.let { mapOf("operation_id" to it, "expected_dav_revision" to expectedRevision.toString()) }.orEmpty())
    }

    val fileIds: List<String>
        get() = referenced.sorted()

    private fun query(id: String): Map<String, String> {
        // Ids must be exactly 64 lowercase hex characters.
        require(id.matches(Regex("[a-f0-9]{64}")))
        return scope + ("id" to id)
    }

    private suspend fun download(id: String): MorgaVaultCipher {
        // Only a cache miss, read under http.guarded, reaches the network; the result is cached
        // before the check below.
        val cipher = http.guarded { cached[id] } ?: http.downloadFile(query(id)).also { cached[id] = it }
        require(cipher.vaultId == id && cipher.formatVersion == 1)
        referenced += id
        return cipher
    }

    /** Wraps [service] so that calendar attachments are read and written within this file scope. */
    fun serviceAdapter(
        service: MorgaCloudService,
        expectedSession: MorgaCloudSession,
    ): MorgaCloudService = object : MorgaCloudService by service {
        private fun checkSession(session: MorgaCloudSession) {
            require(session.userId == expectedSession.userId &&
                session.deviceId == expectedSession.deviceId)
        }

        override suspend fun hasCalendarAttachment(
            session: MorgaCloudSession,
            id: String,
        ): Boolean {
            checkSession(session)
            return try {
                download(id)
                true
            } catch (failure: MorgaHostedDavFailure) {
                // A scope refusal or a missing file means absent; any other failure propagates.
                if (failure.code !in setOf("dav_file_scope", "file_not_found")) throw failure
                false
            }
        }

        override suspend fun getCalendarAttachment(
            session: MorgaCloudSession,
            id: String,
        ): MorgaVaultCipher {
            checkSession(session)
            return download(id)
        }

        override suspend fun putCalendarAttachment(
            session: MorgaCloudSession,
            id: String,
            cipher: MorgaVaultCipher,
        ) {
            checkSession(session)
            check(writable) { "Neue Dateien benötigen eine eigene Veröffentlichungsvorbereitung." }
            require(cipher.vaultId == id && cipher.formatVersion == 1)
            http.uploadFile(query(id), cipher)
            // Evicting the entry makes download fetch the stored file again and re-check its id
            // and format.
            cached.remove(id)
            download(id)
        }
    }
}
