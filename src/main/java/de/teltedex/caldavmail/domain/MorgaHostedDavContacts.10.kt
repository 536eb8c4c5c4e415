package de.teltedex.caldavmail.domain

class MorgaHostedDavContacts internal constructor(
    private val transport: MorgaDavTransport,
    key: DerivedKey,
    identity: MorgaStorageIdentity,
    occupantStore: MorgaStoredCollectionStore,
    collection: MorgaOwnedCollection,
    private val policy: MorgaSyncPolicyState,
    private val authority: MorgaStorageWriteAuthority,
    clock: suspend () -> Long,
) {
    private val collection = collection.requireAddressBookBinding()

    private val repository = AddressBookRepository.durable(collection, key, identity, occupantStore)

    private val commit: suspend (suspend () -> Unit) -> Unit = cryptographicCommitGate(key, identity, occupantStore)

    private val guard: suspend () -> Unit = DurableCollectionGuard(identity, occupantStore, this.collection)

    // Received changes are settled by the private pull; sent records are acknowledged
    // inside the commit gate before the collection is pulled again.
    internal suspend fun finishRecovered(
        pending: MorgaDavPendingOperation,
        receipt: MorgaDavOperationReceipt,
    ) {
        // A pending operation from another collection or an earlier key epoch is rejected here
        // rather than applied.
        require(pending.collectionId == collection.id && pending.epoch == collection.keyEpoch)
        if (pending.action == "receive") {
            pullPrivate(pending, receipt)
            return
        }
        commit {
            guard()
            val sync = receipt.sync
            // Every revision is validated before any record is acknowledged; getValue throws if a
            // record has no validated revision.
            val revisions = validatedRevisions(sync, pending.records.map { it.acknowledgement() })
            pending.records.forEach {
                repository.store.acknowledge(it.acknowledgement(), revisions.getValue(it.type to it.id))
            }
            // The guard runs again after the acknowledgements, so the commit body completes only
            // if it still passes.
            guard()
        }
        pullPrivate()
    }

    private fun card(payload: String): VCardDocument {
        val fields = AddressBookRepository.contactFields(payload)
        // The second field must name this collection; the third holds the vCard text.
        require(fields[1] == collection.id)
        return VCardDocument(fields[2]).validate()
    }

    private fun rawCard(value: MorgaDavRawResource): VCardDocument? =
        if (value.deleted) null else {
            val bytes =
                requireNotNull(value.resourceBase64)
                    .calendarOriginalBytes().decodeToString(throwOnInvalidSequence = true)
            VCardDocument(bytes).validate()
        }

    private data class Candidate(
        val state: MorgaDavResourceState, val id: String, val local: CollectionRecord?,
        val privateRow: MorgaSyncRecord?, val remote: VCardDocument?, val identityCollision: Boolean,
    )
}
