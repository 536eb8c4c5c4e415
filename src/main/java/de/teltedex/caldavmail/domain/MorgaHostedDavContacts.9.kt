package de.teltedex.caldavmail.domain

class MorgaHostedDavContacts(
    private val service: MorgaCloudService,
    private val resources: MorgaHostedDavResources,
    private val collection: MorgaOwnedCollection,
    private val key: String,
    private val begin: suspend (MorgaDavPendingOperation) -> MorgaHostedDavDurability,
    private val recover: suspend (suspend (MorgaDavPendingOperation, MorgaDavOperationReceipt) -> Unit) -> Unit,
    private val guard: suspend () -> Unit,
) {
    private var syncRevision: Long? = null

    /** Publishes the local contact card to the hosted DAV book, tracked as a pending operation. */
    private suspend fun publish(local: CollectionRecord, privateRow: MorgaSyncRecord?, state: MorgaDavResourceState?) {
        guard(); assertOwnBook()
        val sync = when {
            // Clean records send no sync change; a missing private row counts as revision 0.
            !local.dirty -> null
            local.deleted -> MorgaSyncChange("contact.card", local.id, privateRow?.revision ?: 0, true, null, collectionId = collection.id)
            else -> MorgaSyncChange("contact.card", local.id, privateRow?.revision ?: 0, false, service.encryptVault(local.id, local.payload, key), collectionId = collection.id)
        }
        // A clean record with no private row would send neither a sync change nor an existing
        // revision, so that case is rejected.
        require(privateRow != null || sync != null)
        // A deleted card is published with no body.
        val raw = if (local.deleted) null else card(local.payload).raw
        // With no resource state, the URI comes from the record id, e.g. id "abc" gives "abc.vcf".
        val uri = state?.uri ?: "${local.id}.vcf"
        val pending = pending("publish", uri, state?.revision ?: 0, if (sync == null) emptyList() else listOf(MorgaDavSentRecord(local.type, local.id, sync.expectedRevision, local.version, 1)))
        val durable = begin(pending)
        resources.operations().publish(pending.id, pending.uri, pending.expectedDavRevision, pending.expectedSyncRevision, raw?.encodeToByteArray()?.let(::calendarOriginalBase64), listOf(MorgaDavPublicationBinding("contact.card", local.id, privateRow?.revision ?: 0)), sync?.let { listOf(it) }, durability = durable)
        recover(::publishRecovery)
    }

    private fun pending(action: String, uri: String, revision: Long, records: List<MorgaDavSentRecord>, resolution: MorgaDavConflictResolution? = null): MorgaDavPendingOperation {
        val id = newCalendarRecordId()
        // Throws while syncRevision is still null, so publishing fails until a sync revision has
        // been assigned.
        return MorgaDavPendingOperation(id, collection.id, collection.keyEpoch, action, uri, revision, requireNotNull(syncRevision), records, resolution = resolution)
    }

}
