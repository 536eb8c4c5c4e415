package de.teltedex.caldavmail.domain

class MorgaHostedDavContacts(
    private val collection: MorgaOwnedCollection,
    private val resources: MorgaHostedDavResources,
    private val repository: AddressBookRepository,
    private val begin: suspend (MorgaDavPendingOperation) -> MorgaHostedDavDurability,
    private val recover: suspend (suspend (MorgaDavPendingOperation, MorgaDavOperationReceipt) -> Unit) -> Unit,
    private val commit: suspend (suspend () -> Unit) -> Unit,
    private val guard: suspend () -> Unit,
) {
    private val departures = LinkedHashMap<String, CollectionDeparture>()

    // Drops the local copy of a moved contact: the local record must still match the refreshed
    // review, and its confirmed departure is applied in one batch.
    suspend fun discardMovedLocal(reviewed: MorgaDavContactConflict) {
        require(reviewed.canDiscardLocal)
        val local = refreshMovedReview(reviewed).second
        // Throws when the refreshed review has no local record; the batch expects exactly this
        // record under the contact's card key.
        val expected = requireNotNull(local)
        commit {
            guard()
            // getValue throws if no departure was recorded for this contact, before anything is
            // written.
            repository.store.receiveBatch(
                records = emptyList(),
                departures = listOf(departures.getValue(reviewed.contactId)),
                owns = ::isContactRecord,
                expected = mapOf(("contact.card" to reviewed.contactId) to expected),
            )
            guard()
        }
    }

    // Retires the moved contact on the DAV side, recovers the recorded operation and resyncs.
    suspend fun discardMovedDav(reviewed: MorgaDavContactConflict): MorgaDavContactSyncResult {
        // Any mismatch with this collection's id or key epoch fails here, before an operation is
        // begun.
        require(
            reviewed.collectionId == collection.id &&
                reviewed.epoch == collection.keyEpoch &&
                reviewed.reason == "collection_moved" &&
                reviewed.canDiscardDav
        )
        val state = refreshMovedReview(reviewed).first
        require(state.hasConfirmedDeparture(departures))
        val pending = pending("publish", state.uri, state.revision, emptyList())
        // Begun first so retireMoved receives its durability handle.
        val durable = begin(pending)
        resources.operations().retireMoved(
            pending.id,
            pending.uri,
            pending.expectedDavRevision,
            pending.expectedSyncRevision,
            durable,
            true,
        )
        // Receipts are applied before synchronizing.
        recover(::applyReceipt)
        return synchronize()
    }
}
