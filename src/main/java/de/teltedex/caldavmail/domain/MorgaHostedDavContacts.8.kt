package de.teltedex.caldavmail.domain

class MorgaHostedDavContacts(
    private val collection: MorgaOwnedCollection,
    private val key: String,
    private val service: MorgaCloudService,
    private val resources: MorgaHostedDavResources,
    private val begin: suspend (MorgaDavPendingOperation) -> MorgaHostedDavDurability,
    private val recover: suspend (
        suspend (MorgaDavPendingOperation, MorgaDavOperationReceipt) -> Unit,
    ) -> Unit,
) {
    // Turns a contact candidate into a pending operation for the chosen side, runs it
    // through the durable operations, and then hands recovery to the caller.
    private suspend fun receive(
        value: Candidate,
        choice: MorgaDavConflictResolution,
    ) {
        val selected = when (choice) {
            // A deleted or missing local record selects nothing, so choosing LOCAL can still
            // produce a change with no card.
            MorgaDavConflictResolution.LOCAL -> value.local?.takeUnless(CollectionRecord::deleted)?.let { card(it.payload) }
            else -> value.remote
        }
        // With no selected card the change has no encrypted payload, and a missing private row
        // makes the expected revision 0.
        val change = MorgaSyncChange(
            "contact.card",
            value.id,
            value.privateRow?.revision ?: 0,
            selected == null,
            selected?.let { service.encryptVault(value.id, CollectionFields.encode("card-v1", collection.id, it.raw), key) },
            collectionId = collection.id,
        )
        // Without a local record, the sent version defaults to 1.
        val pending = pending(
            "receive",
            value.state.uri,
            value.state.revision,
            listOf(
                MorgaDavSentRecord(
                    "contact.card",
                    value.id,
                    change.expectedRevision,
                    value.local?.version ?: 1,
                    1,
                ),
            ),
            choice,
        )
        // The durable begin runs before the operations receive the change, so the receive call
        // gets its result.
        val durable = begin(pending)
        resources.operations().receive(
            pending.id,
            pending.uri,
            pending.expectedDavRevision,
            pending.expectedSyncRevision,
            listOf(change),
            resolution = choice,
            durability = durable,
        )
        recover(ReceiveRecovery(this))
    }
}
