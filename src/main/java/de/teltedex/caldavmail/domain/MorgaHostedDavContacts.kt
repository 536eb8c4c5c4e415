package de.teltedex.caldavmail.domain

// Hosted DAV view of a MOrga-owned address book collection.
class MorgaHostedDavContacts(
    private val collection: MorgaOwnedCollection,
    private val session: MorgaCloudSession,
    private val key: String,
    private val service: MorgaCloudService,
    private val resources: MorgaHostedDavResources,
    private val repository: AddressBookRepository,
    private val begin: suspend (MorgaDavPendingOperation) -> MorgaHostedDavDurability,
    private val recover: suspend (suspend (MorgaDavPendingOperation, MorgaDavOperationReceipt) -> Unit) -> Unit,
    private val commit: suspend (suspend () -> Unit) -> Unit,
    private val guard: suspend () -> Unit
) {
    init {
        // Only live, DAV-enabled address books of MOrga origin are accepted.
        require(collection.kind == "addressbook" && collection.origin == "morga" && collection.davEnabled && !collection.deleted)
        // The repository must be scoped to the session's user, or construction throws
        // IllegalArgumentException.
        require(repository.scope == session.userId)
    }

    private var syncRevision: Long? = null
    private val privateRows = linkedMapOf<Pair<String, String>, MorgaSyncRecord>()
    private val departures = linkedMapOf<String, CollectionDeparture>()
    private var copyBook: CollectionRecord? = null

    /**
     * A copy book that is deleted or still in conflict yields no name, exactly as if none were
     * set.
     */
    private fun copyBookName(): String? = copyBook?.takeIf { !it.deleted && it.conflict == null }?.let {
        AddressBookRepository.bookFields(it.payload)[1] as String
    }

    // Deleted cards with an empty payload can no longer name their book, so they are counted as members.
    fun belongsToBook(row: CollectionRecord): Boolean =
        row.type == "contact.card" && (row.payload.isEmpty() && row.deleted || AddressBookRepository.childBookId(row.type, row.payload) == collection.id)

}
