/*
 * Annotates Morga sync changes with the id of the owned collection each one belongs to,
 * registering collections the cloud inventory lacks before the changes go out. observe records
 * which collection each synced entry was last seen in; annotate then loads the owned inventory
 * under a shared mutex, first resubmits any pending inventory operation left in the store, derives
 * one collection per record and registers new or revived ones durably. acknowledged advances the
 * cached inventory revisions after an apply. The cached inventory, the once-only fetch flag and
 * the observed map are shared by all calls on one instance.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock

/** Annotates sync changes with their owned collection, registering missing collections first. */
internal class MorgaOwnedSyncAnnotations(
    private val service: MorgaCloudService,
    private val session: MorgaCloudSession,
    private val operations: () -> MorgaOwnedInventoryOperationStore,
    private val books: suspend () -> List<AddressBook>,
    private val requireCurrentAccount: suspend () -> Unit,
) : CollectionInventoryAnnotations {
    /**
     * Makes the optional inventory fetch happen once per instance; if that fetch yields null, the
     * null stays cached and every later annotate returns its changes unannotated.
     */
    private var checked = false
    private var inventory: MorgaOwnedInventory? = null
    /**
     * Maps (type, id) to the last collection id seen for that entry; later records overwrite
     * earlier ones, and records without a collection id leave an older entry in place.
     */
    private val observed = mutableMapOf<Pair<String, String>, String>()

    fun observe(records: List<MorgaSyncRecord>) {
        records.forEach { record -> record.collectionId?.let { observed[record.type to record.id] = it } }
    }

    override suspend fun annotate(
        records: List<CollectionRecord>,
        changes: List<MorgaSyncChange>,
    ): List<MorgaSyncChange> {
        // Records and changes must pair up index by index, because the result is built by writing
        // definitions[index] back onto changes[index].
        require(records.size == changes.size && records.zip(changes).all { (record, change) ->
            record.type == change.type && record.id == change.id && record.revision == change.expectedRevision
        })
        // When no record has a collection-bearing type there is nothing to annotate, so neither
        // the lock nor the network is touched.
        if (records.none { it.type in setOf(
                "contact.addressbook",
                "contact.card",
                "calendar.source",
                "calendar.event",
            ) }) return changes
        // Inventory reads and submissions from this path run under cloudOwnedInventoryMutex, so
        // they cannot interleave with other holders of that lock.
        return cloudOwnedInventoryMutex.withLock {
            requireCurrentAccount()
            if (!checked) {
                inventory = service.optionalOwnedInventory(session)
                checked = true
            }
            val current = inventory ?: return@withLock changes
            // Only version 1 inventories are annotated; any other version passes the changes
            // through unchanged.
            if (current.version != 1) return@withLock changes
            val store = operations()
            // A submission saved in the store is finished before new work; a definite rejection is
            // swallowed, any other failure aborts annotate, and the inventory is refetched
            // afterwards.
            store.load(session.userId)?.let { pending ->
                try {
                    submitOwnedInventoryDurably(session.userId, pending, store) { submission ->
                        requireCurrentAccount()
                        service.submitOwnedInventory(session, submission).also { requireCurrentAccount() }
                    }
                } catch (failure: MorgaOwnedInventoryFailure) {
                    if (!failure.definitelyRejected) throw failure
                }
                inventory = service.ownedInventory(session)
            }
            var latest = requireNotNull(inventory)
            val byId = books().associateBy { it.id }
            val definitions = records.map { record ->
                // Payload-less tombstones of entries never observed in a collection have no placement.
                if (record.deleted && record.payload.isEmpty() && record.type in setOf(
                        "contact.card", "calendar.event",
                    ) && observed[record.type to record.id] == null) return@map null
                // A deleted record whose collection is absent from the inventory gets no
                // definition, so deletions never register collections.
                collectionDefinition(latest, byId, record)
                    ?.takeUnless { record.deleted && latest.collections.none { existing -> existing.id == it.id } }
            }
            // Two cards in the same new book "b1" both yield id b1, and distinctBy leaves one
            // addition. An existing collection must match in kind, origin and team calendar or
            // annotate throws; it is only re-added when marked deleted and a live address book or
            // calendar source record with its id revives it.
            val additions = definitions.filterNotNull().distinctBy { it.id }.filter { collection ->
                val existing = latest.collections.singleOrNull { it.id == collection.id }
                require(existing == null || (existing.kind == collection.kind &&
                    existing.origin == collection.origin && existing.teamCalendarId == collection.teamCalendarId)) {
                    "Die Sammlungsherkunft wurde verändert und muss zuerst abgeglichen werden."
                }
                existing == null || (existing.deleted && records.any { entity ->
                    entity.id == collection.id && !entity.deleted &&
                        entity.type in setOf("contact.addressbook", "calendar.source")
                })
            }.map { it.copy(deleted = false) }
            if (additions.isNotEmpty()) {
                // Fetches the inventory again so the registration is built on its current record
                // revision and generation.
                latest = service.ownedInventory(session)
                val registration = MorgaOwnedInventorySubmission(
                    latest.recordRevision, latest.generation, newCalendarRecordId(), additions, emptyList(), "register",
                )
                submitOwnedInventoryDurably(session.userId, registration, store) { submission ->
                    requireCurrentAccount()
                    service.submitOwnedInventory(session, submission).also { requireCurrentAccount() }
                }
                // Refetches after registering so the cached inventory includes the new
                // collections.
                inventory = service.ownedInventory(session)
            }
            requireCurrentAccount()
            changes.mapIndexed { index, change -> definitions[index]?.let { change.copy(collectionId = it.id) } ?: change }
        }
    }

    private fun collectionDefinition(
        inventory: MorgaOwnedInventory,
        byId: Map<String, AddressBook>,
        record: CollectionRecord,
    ): MorgaOwnedCollection? = when (record.type) {
        "calendar.source" -> inventory.collections.singleOrNull { it.id == record.id }
            ?: MorgaOwnedCollection(record.id, "calendar", "morga")
        "calendar.event" -> {
            // A payload-less event deletion can only be placed through the observed mapping, and
            // that collection must exist in the inventory.
            if (record.payload.isEmpty() && record.deleted) {
                checkNotNull(inventory.collections.singleOrNull { it.id == observed[record.type to record.id] }) {
                    "Für die Terminlöschung fehlt die Sammlungszuordnung."
                }
            } else {
                calendarInventoryCollection(CalendarEventStoreCodec.decodeRecord(
                    record.payload, record.revision, record.deleted))
            }
        }
        "contact.addressbook" -> {
            val existing = inventory.collections.singleOrNull { it.id == record.id }
            // A deleted address book keeps its existing collection or none; a live one needs its
            // AddressBook to derive the origin.
            if (record.deleted) existing else {
                val book = requireNotNull(byId[record.id]) {
                    "Die Herkunft des Adressbuchs ist noch nicht vollständig bekannt."
                }
                // The payload's first field is the book kind; read-only publication only counts
                // toward provenance when the kind is "book-v1".
                val kind = AddressBookRepository.bookFields(record.payload)[0]
                val provenance = addressBookProvenance(
                    kind, book.source != null, book.readOnlyPublication && kind == "book-v1",
                )
                MorgaOwnedCollection(record.id, "addressbook", provenance.origin)
            }
        }
        "contact.card" -> {
            // The collection id comes from the card payload, falling back to the observed mapping.
            val collectionId = AddressBookRepository.childBookId(record.type, record.payload)
                ?: observed[record.type to record.id]
                ?: error("Für die Kontaktänderung fehlt die Sammlungszuordnung.")
            val existing = inventory.collections.singleOrNull { it.id == collectionId }
            val book = byId[collectionId]
            // An existing collection is reused only if its origin still matches the book; a
            // deleted card without one gets no collection; otherwise the book must be known.
            when {
                existing != null -> existing.also {
                    require(book == null ||
                        it.origin == addressBookInventoryOrigin(book.source != null, book.readOnlyPublication)) {
                        "Die Adressbuchherkunft muss zuerst neu zugeordnet werden."
                    }
                }
                record.deleted -> null
                else -> {
                    requireNotNull(book) { "Das zugehörige Adressbuch ist noch nicht bekannt." }
                    MorgaOwnedCollection(
                        collectionId, "addressbook",
                        addressBookInventoryOrigin(book.source != null, book.readOnlyPublication),
                    )
                }
            }
        }
        else -> null
    }

    /**
     * Advances both cached revisions to the applied revision so later submissions start from it;
     * does nothing while no inventory is cached.
     */
    override fun acknowledged(result: MorgaSyncApplyResult) {
        inventory = inventory?.copy(
            recordRevision = result.currentRevision,
            inventoryRevision = result.currentRevision,
        )
    }
}
