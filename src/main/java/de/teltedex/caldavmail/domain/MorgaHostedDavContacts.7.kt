package de.teltedex.caldavmail.domain

class MorgaHostedDavContacts(
    private val collection: MorgaOwnedCollection,
    private val repository: AddressBookRepository,
    private val resources: MorgaHostedDavResources,
    private val privateRows: LinkedHashMap<Pair<String, String>, MorgaSyncRecord>,
    private val departures: LinkedHashMap<String, CollectionDeparture>,
) {
    private var syncRevision: Long? = null

    private suspend fun assertOwnBook() {
        // A book not listed in the repository passes unchecked.
        val book = repository.books().singleOrNull { it.id == collection.id } ?: return
        require(addressBookInventoryOrigin(book.source != null, book.readOnlyPublication) == "morga") {
            "Dieses Adressbuch gehört inzwischen zu einer anderen Quelle."
        }
    }

    private suspend fun current(): List<MorgaDavResourceState> {
        val list = ArrayList<MorgaDavResourceState>()
        var after = ""
        var snapshot: MorgaDavStatePage? = null
        while (true) {
            val page = resources.current(after, snapshot = snapshot)
            if (snapshot == null) snapshot = page
            // Every page must report the revision held here, so a change mid-paging aborts instead
            // of mixing two states. The first page is kept as the snapshot for later calls.
            require(page.syncRevision == syncRevision) {
                "Der Kontaktbestand wurde zwischenzeitlich geändert. Bitte erneut aktualisieren."
            }
            list += page.resources
            // Caps the listing at 100000 resources and rejects any URI repeated across pages.
            require(list.size <= 100000 && list.map { it.uri }.distinct().size == list.size)
            after = page.nextAfter
            if (!page.hasMore) return list
        }
    }

    private suspend fun candidate(state: MorgaDavResourceState, states: List<MorgaDavResourceState>): Candidate {
        require(state.records.size <= 1 && state.records.all { it.type == "contact.card" })
        val remote = rawCard(resources.resource(state.uri, state.revision))
        val rows = repository.store.snapshot().records
        // Without a remote card, no UID match is possible.
        val matches = if (remote == null) {
            emptyList()
        } else {
            rows.filter {
                it.type == "contact.card" && !it.deleted &&
                    AddressBookRepository.childBookId(it.type, it.payload) == collection.id &&
                    card(it.payload).uid == remote.uid
            }
        }
        // Without a binding or a unique UID match, derive a stable id from the collection and resource URI.
        val id = state.records.singleOrNull()?.id
            ?: matches.singleOrNull()?.id
            ?: importedVCardUid(CollectionFields.encode("hosted-dav-contact-v1", collection.id, state.uri))
                .removePrefix("urn:uuid:")
        val local = rows.singleOrNull { it.type == "contact.card" && it.id == id }
        // A local row with an empty payload passes. Any other must belong to this collection.
        require(
            local == null || local.payload.isEmpty() ||
                AddressBookRepository.childBookId(local.type, local.payload) == collection.id
        )
        // A collision also counts when another resource URI holds a binding to one of the matched
        // ids.
        val collision = matches.size > 1 ||
            hasOtherHostedDavBinding(states, state.uri, "contact.card", matches.mapTo(HashSet()) { it.id })
        return Candidate(state, id, local, privateRows["contact.card" to id], remote, collision)
    }

    private fun conflict(value: Candidate): MorgaDavContactConflict? {
        val local = value.local
        val privateRow = value.privateRow
        val remote = value.remote
        // The first matching reason wins, so a UID collision hides every other cause.
        val reason = when {
            value.identityCollision -> "uid_collision"
            value.state.records.isNotEmpty() && privateRow == null -> "binding_missing"
            local?.conflict != null -> "cloud_conflict"
            privateRow != null && value.state.records.singleOrNull()?.boundRevision != privateRow.revision ->
                "private_changed"
            local != null && !local.deleted && remote != null && card(local.payload).uid != remote.uid ->
                "uid_changed"
            // && binds tighter than ||. There is no conflict when no local row exists or it is not
            // dirty. There is also none when its deletion state matches the remote absence and,
            // with a remote card, the raw text is equal.
            local == null || !local.dirty ||
                local.deleted == (remote == null) && (remote == null || card(local.payload).raw == remote.raw) ->
                return null
            else -> "local_changed"
        }
        return snapshotConflict(value.state, value.id, local, privateRow, remote, reason)
    }

    private fun snapshotConflict(
        state: MorgaDavResourceState,
        id: String,
        local: CollectionRecord?,
        privateRow: MorgaSyncRecord?,
        remote: VCardDocument?,
        reason: String,
    ): MorgaDavContactConflict {
        // The departure flags and copy names are set only for "collection_moved".
        val moved = reason == "collection_moved"
        return MorgaDavContactConflict(
            collection.id,
            collection.keyEpoch,
            state.uri,
            id,
            state.revision,
            privateRow?.revision ?: 0L,
            local?.version ?: 0L,
            local?.takeIf { !it.deleted && it.payload.isNotEmpty() }?.let { card(it.payload) },
            remote,
            reason,
            requireNotNull(syncRevision),
            moved && hasConfirmedDeparture(state, departures),
            moved && local != null && belongsToBook(local) &&
                departures[id]?.let { canDiscardScopedDeparture(local, it) } == true,
            copyBookName()?.takeIf {
                moved && local != null && !local.deleted && belongsToBook(local) &&
                    departures[id]?.let { canDiscardScopedDeparture(local, it) } == true
            },
            copyBookName()?.takeIf { moved && remote != null && hasConfirmedDeparture(state, departures) },
        )
    }
}
