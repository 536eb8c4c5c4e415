package de.teltedex.caldavmail.domain

class MorgaHostedDavContacts(
    private val collection: MorgaOwnedCollection,
    private val resources: MorgaHostedDavResources,
    private val repository: AddressBookRepository,
    private val recover: suspend (suspend (MorgaDavPendingOperation, MorgaDavOperationReceipt) -> Unit) -> Unit,
    private val commit: suspend (suspend () -> Unit) -> Unit,
    private val guard: suspend () -> Unit,
) {
    // Rebuilds the conflict from the current data and requires that it still equals the reviewed one.
    private suspend fun refreshMovedReview(reviewed: MorgaDavContactConflict): Pair<MorgaDavResourceState, CollectionRecord?> {
        require(reviewed.collectionId == collection.id && reviewed.epoch == collection.keyEpoch && reviewed.reason == "collection_moved")
        // Pending operations are replayed before the fresh pull, so the rebuilt conflict reflects
        // their receipts.
        recover { operation, receipt -> pullPrivate(operation, receipt) }
        pullPrivate()
        val snapshot = repository.store.snapshot()
        val local = snapshot.records.singleOrNull {
            it.type == "contact.card" && it.id == reviewed.contactId && belongsToBook(it)
        }
        val state = current().singleOrNull { it.uri == reviewed.uri && it.records.any { record -> record.type == "contact.card" && record.id == reviewed.contactId } }
            ?: MorgaDavResourceState(reviewed.contactId + ".vcf", 0L, false, null, null, false, emptyList())
        val remote = if (state.revision == 0L) null else rawCard(resources.resource(state.uri, state.revision))
        val fresh = snapshotConflict(state, reviewed.contactId, local, null, remote, "collection_moved")
        // Any change since the conflict was reviewed aborts the copy, so the user has to compare
        // the versions again.
        require(fresh == reviewed) { "Die Fassungen wurden inzwischen geändert. Bitte erneut vergleichen." }
        return state to local
    }
    private var copyBook: CollectionRecord? = null

    suspend fun copyMoved(reviewed: MorgaDavContactConflict, source: MorgaDavCopySource): MorgaDavCopyResult {
        require(if (source == MorgaDavCopySource.LOCAL) reviewed.localCopyTarget != null else reviewed.davCopyTarget != null)
        // This snapshot is taken before the refresh pulls, and it is the state handed to the
        // commit.
        val expected = repository.store.snapshot()
        refreshMovedReview(reviewed)
        val book = expected.records.single { it.type == "contact.addressbook" && it.id == collection.id }
        require(book == copyBook)
        // A new UID keeps the copy from colliding with the card it was taken from.
        val copy = requireNotNull(if (source == MorgaDavCopySource.LOCAL) reviewed.local else reviewed.remote).withUid(newCalendarRecordId()).validate()
        var result: ContactImportResult? = null
        commit {
            guard()
            assertOwnBook()
            result = repository.copyHeldContact(expected, book, copy)
            guard()
        }
        // Exactly one contact must have been imported.
        require(result?.imported == 1)
        return MorgaDavCopyResult(AddressBookRepository.bookFields(book.payload)[1], 1)
    }
}
