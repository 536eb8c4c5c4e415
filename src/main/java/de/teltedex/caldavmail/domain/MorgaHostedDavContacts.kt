/*
 * Keeps a MOrga-owned address book in step with its hosted DAV resources, in both directions. A
 * pass recovers interrupted operations, then pullPrivate validates and stores the encrypted
 * private rows. current() then reads the DAV resource states, which must be pinned to the same
 * sync revision. Departed contacts are then retired or reported, and pending remote changes are
 * received unless they conflict. Local cards that differ from their resource are published. Each
 * write follows the same order: pending() builds the operation, begin makes it durable, the
 * operations call runs, and recover hands the receipt to finishRecovered. The conflict actions
 * rebuild the comparison and require it to equal the reviewed conflict before they write.
 */
package de.teltedex.caldavmail.domain

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject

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
        // Construction throws unless the collection is a live, DAV-enabled address book whose
        // origin is "morga".
        require(collection.kind == "addressbook" && collection.origin == "morga" && collection.davEnabled && !collection.deleted)
        // The repository must be scoped to the same user as the session, because its store
        // receives this session's decrypted rows.
        require(repository.scope == session.userId)
    }

    /**
     * Set only at the end of pullPrivate, to the revision that the pull was pinned to. current()
     * requires every DAV page to report this value, and pending() and snapshotConflict() require
     * it to be non-null, so a pull must come first.
     */
    private var syncRevision: Long? = null
    /**
     * Mirror of the private rows keyed by (type, id) after the last successful pull; rows that
     * departed are dropped from it.
     */
    private val privateRows = linkedMapOf<Pair<String, String>, MorgaSyncRecord>()
    /**
     * Departures confirmed by the server, keyed by contact id and replaced on each pull. While
     * this map is non-empty, a pull fails if the server stops tracking departures.
     */
    private val departures = linkedMapOf<String, CollectionDeparture>()
    /**
     * The store's record of this book as of the last pull; copyMoved requires the book it sees to
     * still equal it.
     */
    private var copyBook: CollectionRecord? = null

    /**
     * Field 1 of the mirrored book's payload. Null when no book was mirrored or the book is
     * deleted or in conflict, and then conflicts offer no copy target.
     */
    private fun copyBookName(): String? = copyBook?.takeIf { !it.deleted && it.conflict == null }?.let {
        AddressBookRepository.bookFields(it.payload)[1] as String
    }

    // Deleted cards with an empty payload can no longer name their book, so they are counted as members.
    fun belongsToBook(row: CollectionRecord): Boolean =
        row.type == "contact.card" && (row.payload.isEmpty() && row.deleted || AddressBookRepository.childBookId(row.type, row.payload) == collection.id)

    /**
     * One pending DAV resource, matched by candidate() to a contact id, the local record, the
     * private row, the parsed remote card and a flag for a UID claimed elsewhere.
     */
    private data class Candidate(
        val state: MorgaDavResourceState, val id: String, val local: CollectionRecord?,
        val privateRow: MorgaSyncRecord?, val remote: VCardDocument?, val identityCollision: Boolean,
    )
    /**
     * Returns the counts of published and received resources plus the conflicts left for review.
     * No write is attempted for a contact that has a conflict in this pass.
     */
    suspend fun synchronize(): MorgaDavContactSyncResult {
        // Finishing interrupted operations first means the pull and the comparisons below already
        // include their effects.
        recover { operation, receipt -> finishRecovered(operation, receipt) }
        pullPrivate()
        var states = current()
        val conflicts = mutableListOf<MorgaDavContactConflict>()
        var received = 0
        var published = 0

        // Resources whose contact left this address book: retire them or report the move.
        for (state in states.filter { resource -> resource.records.any { it.type == "contact.card" && departures.containsKey(it.id) } }) {
            // A resource tied to a departure must be bound to exactly one record, or single()
            // throws.
            val id = state.records.single().id
            val local = repository.store.snapshot().records.singleOrNull { it.id == id && belongsToBook(it) }
            // Retiring needs all three conditions: no unreceived remote edit, a departure the
            // server confirmed, and no local copy left in this book. Any other case goes to
            // review.
            if (!state.pending && state.hasConfirmedDeparture(departures) && local == null) {
                // The pending operation sends no private records and expects the resource's
                // current DAV revision.
                val pending = pending("publish", state.uri, state.revision, emptyList())
                val durable = begin(pending)
                resources.operations().retireMoved(
                    pending.id,
                    pending.uri,
                    pending.expectedDavRevision,
                    pending.expectedSyncRevision,
                    durable
                )
                // Recovery runs right after the call, so the receipt is settled and the private
                // rows pulled again before the next resource.
                recover { operation, receipt -> finishRecovered(operation, receipt) }
                published++
            } else {
                // The remote card is read at the listed revision; the private row is left out
                // because the contact no longer belongs here.
                conflicts += snapshotConflict(
                    state,
                    id,
                    local,
                    null,
                    rawCard(resources.resource(state.uri, state.revision)),
                    "collection_moved"
                )
            }
        }

        // Incoming remote changes that are not tied to a departed contact.
        for (state in states.filter { it.pending }) {
            // Resources of departed contacts were handled by the loop above.
            if (state.records.any { departures.containsKey(it.id) }) continue
            val candidate = candidate(state, states)
            val conflict = conflict(candidate)
            if (conflict != null) {
                conflicts += conflict
                continue
            }
            // A null choice makes receive take the remote side.
            receive(candidate, null)
            received++
        }

        // Receiving or retiring changes DAV revisions and bindings, so states are reread;
        // otherwise the earlier list is still valid.
        if (received > 0 || published > 0) {
            states = current()
        }

        // Departed contacts that still exist locally are reported once.
        for (departure in departures.values) {
            val local = repository.store.snapshot().records.singleOrNull { it.id == departure.id && belongsToBook(it) }
            if (local != null && conflicts.none { it.contactId == departure.id }) {
                conflicts += snapshotConflict(
                    MorgaDavResourceState("${local.id}.vcf", 0L, false, null, null, false, emptyList()),
                    local.id,
                    local,
                    null,
                    null,
                    "collection_moved"
                )
            }
        }

        // Contacts already in conflict are not published in this pass.
        val blocked = conflicts.mapTo(HashSet()) { it.contactId }
        // Remote UIDs in a uid_collision also block every live local card with that UID.
        val blockedUids = conflicts.filter { it.reason == "uid_collision" }.mapNotNullTo(HashSet()) { it.remote?.uid }
        // Unlike belongsToBook, this filter relies only on the book id read from the payload.
        val locals = repository.store.snapshot().records.filter {
            it.type == "contact.card" && AddressBookRepository.childBookId(it.type, it.payload) == collection.id
        }
        // UIDs shared by more than one live local card. Two cards A and B with UID u put u in this
        // set, and each of them is reported as uid_collision below instead of being published.
        val duplicateUids = locals.filterNot { it.deleted }.groupBy { card(it.payload).uid }.filterValues { it.size > 1 }.keys

        for (local in locals) {
            if (local.id in blocked || local.conflict != null || (!local.deleted && card(local.payload).uid in blockedUids)) continue
            // Resources whose bindings name this card.
            val matches = states.filter { resource -> resource.records.any { it.type == "contact.card" && it.id == local.id } }
            require(matches.count { !it.deleted } <= 1) { "Mehrdeutige DAV-Kontaktbindung." }
            // The choice is the live binding, else the only deleted binding, else an unbound
            // tombstone at the default URI "<id>.vcf".
            val state = matches.firstOrNull { !it.deleted }
                ?: matches.singleOrNull()
                ?: states.singleOrNull { it.uri == "${local.id}.vcf" && it.deleted && !it.pending && it.records.isEmpty() }
            // A resource with a pending remote edit is left to the receive loop. A deleted card
            // with no resource has nothing to remove.
            if (state?.pending == true || (local.deleted && state == null)) continue
            val privateRow = privateRows["contact.card" to local.id]
            if (!local.deleted && card(local.payload).uid in duplicateUids) {
                val comparison = state ?: MorgaDavResourceState("${local.id}.vcf", 0L, false, null, null, false, emptyList())
                val remote = state?.let { rawCard(resources.resource(it.uri, it.revision)) }
                conflicts += snapshotConflict(comparison, local.id, local, privateRow, remote, "uid_collision")
                continue
            }
            val raw = if (local.deleted) null else card(local.payload).raw
            // Matching means the same deletion flag and, for a live card, a content hash equal to
            // the plaintext hash of its raw vCard.
            val same = state != null && state.deleted == local.deleted &&
                (raw == null || state.contentHash == service.plaintextHash(raw))
            // The binding must point at the private revision we hold; null equals null when
            // neither a resource nor a private row exists.
            val baselineCurrent = state?.records?.singleOrNull()?.boundRevision == privateRow?.revision
            // Example: a card that is not dirty, with an equal hash and bound revision 7 equal to
            // private revision 7, is skipped. If the private row is at 8, it is published again.
            if (same && baselineCurrent && !local.dirty) continue
            publish(local, privateRow, state)
            published++
        }
        return MorgaDavContactSyncResult(published, received, conflicts)
    }

    /** Publishes the local contact card to the hosted DAV book, tracked as a pending operation. */
    private suspend fun publish(local: CollectionRecord, privateRow: MorgaSyncRecord?, state: MorgaDavResourceState?) {
        // Ownership is checked again right before writing, since the book may have moved to
        // another source since the pass began.
        guard(); assertOwnBook()
        // Private rows are only sent for a dirty card: a tombstone with no cipher for a deletion,
        // otherwise the payload encrypted with the collection key. The expected revision is 0 for
        // a card that has no private row yet.
        val sync = when {
            !local.dirty -> null
            local.deleted -> MorgaSyncChange("contact.card", local.id, privateRow?.revision ?: 0, true, null, collectionId = collection.id)
            else -> MorgaSyncChange("contact.card", local.id, privateRow?.revision ?: 0, false, service.encryptVault(local.id, local.payload, key), collectionId = collection.id)
        }
        // A card with neither a private row nor a change would publish a binding to nothing.
        require(privateRow != null || sync != null)
        val raw = if (local.deleted) null else card(local.payload).raw
        val uri = state?.uri ?: "${local.id}.vcf"
        // A sent record is only listed when a private change is sent, so finishRecovered
        // acknowledges exactly that record.
        val pending = pending("publish", uri, state?.revision ?: 0, if (sync == null) emptyList() else listOf(MorgaDavSentRecord(local.type, local.id, sync.expectedRevision, local.version, 1)))
        val durable = begin(pending)
        // The raw vCard goes out as base64 bytes, or as null for a deletion. The resource is bound
        // to the private revision that was held before this change.
        resources.operations().publish(pending.id, pending.uri, pending.expectedDavRevision, pending.expectedSyncRevision, raw?.encodeToByteArray()?.let(::calendarOriginalBase64), listOf(MorgaDavPublicationBinding("contact.card", local.id, privateRow?.revision ?: 0)), sync?.let { listOf(it) }, durability = durable)
        recover(::finishRecovered)
    }

    /**
     * Returns null for a deleted resource. Otherwise the base64 content must be present, decode as
     * strict UTF-8 (invalid sequences throw) and pass vCard validation.
     */
    private fun rawCard(value: MorgaDavRawResource): VCardDocument? =
        if (value.deleted) null else {
            val bytes =
                requireNotNull(value.resourceBase64)
                    .calendarOriginalBytes().decodeToString(throwOnInvalidSequence = true)
            VCardDocument(bytes).validate()
        }

    /**
     * Backslashes are escaped first so the backslashes added by later replacements are not
     * doubled. CRLF is replaced before LF so that one line break becomes a single "\n".
     */
    private fun vEscape(value: String): String = value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r\n", "\\n").replace("\n", "\\n")

    /**
     * Parses a JSON manifest, requires version 1 and returns its rootKey string.
     */
    private fun paragraph(payload: String): String {
        val value = JSONObject(payload)
        require(value.optInt("version") == 1) { "Manifest-Version ist unbekannt." }
        return value.getString("rootKey")
    }

    // Rebuilds the conflict from the current data and requires that it still equals the reviewed one.
    private suspend fun refreshMovedReview(reviewed: MorgaDavContactConflict): Pair<MorgaDavResourceState, CollectionRecord?> {
        // Only collection_moved conflicts of this collection and key epoch can be refreshed.
        require(reviewed.collectionId == collection.id && reviewed.epoch == collection.keyEpoch && reviewed.reason == "collection_moved")
        // Recovering and pulling first makes the comparison use the newest settled state.
        recover { operation, receipt -> finishRecovered(operation, receipt) }
        pullPrivate()
        val snapshot = repository.store.snapshot()
        val local = snapshot.records.singleOrNull {
            it.type == "contact.card" && it.id == reviewed.contactId && belongsToBook(it)
        }
        val state = current().singleOrNull { it.uri == reviewed.uri && it.records.any { record -> record.type == "contact.card" && record.id == reviewed.contactId } }
            ?: MorgaDavResourceState(reviewed.contactId + ".vcf", 0L, false, null, null, false, emptyList())
        val remote = if (state.revision == 0L) null else rawCard(resources.resource(state.uri, state.revision))
        val fresh = snapshotConflict(state, reviewed.contactId, local, null, remote, "collection_moved")
        // Any difference between the rebuilt and the reviewed conflict rejects the action, so the
        // user only ever acts on versions they have seen.
        require(fresh == reviewed) { "Die Fassungen wurden inzwischen geändert. Bitte erneut vergleichen." }
        return state to local
    }
    suspend fun copyMoved(reviewed: MorgaDavContactConflict, source: MorgaDavCopySource): MorgaDavCopyResult {
        // The chosen side must have been offered a copy target in the review.
        require(if (source == MorgaDavCopySource.LOCAL) reviewed.localCopyTarget != null else reviewed.davCopyTarget != null)
        // This snapshot is taken before the refresh pulls again. Its book must equal the book
        // mirrored by that pull, so any change to the book in between rejects the copy.
        val expected = repository.store.snapshot()
        refreshMovedReview(reviewed)
        val book = expected.records.single { it.type == "contact.addressbook" && it.id == collection.id }
        require(book == copyBook)
        // The copy gets a new UID so it cannot collide with the moved contact's UID.
        val copy = requireNotNull(if (source == MorgaDavCopySource.LOCAL) reviewed.local else reviewed.remote).withUid(newCalendarRecordId()).validate()
        var result: ContactImportResult? = null
        // guard runs on both sides of the repository write inside the commit gate.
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

    // Drops the local copy of a moved contact: the local record must still match the refreshed
    // review, and its confirmed departure is applied in one batch.
    suspend fun discardMovedLocal(reviewed: MorgaDavContactConflict) {
        // The review must have offered discarding the local copy.
        require(reviewed.canDiscardLocal)
        val local = refreshMovedReview(reviewed).second
        // A local copy must still exist to be discarded.
        val expected = requireNotNull(local)
        commit {
            // No rows are received; the departure is applied and the card is dropped only if it
            // still equals the reviewed record.
            guard()
            (repository.store as EncryptedCollectionStore).receiveBatch(
                values = emptyList(),
                departures = listOf(departures.getValue(reviewed.contactId)),
                belongsToScope = ::belongsToBook,
                discardedDepartures = mapOf(("contact.card" to reviewed.contactId) to expected),
            )
            guard()
        }
    }

    // Retires the moved contact on the DAV side, recovers the recorded operation and resyncs.
    suspend fun discardMovedDav(reviewed: MorgaDavContactConflict): MorgaDavContactSyncResult {
        // Besides repeating the identity checks, the review must have offered discarding the DAV
        // side.
        require(
            reviewed.collectionId == collection.id &&
                reviewed.epoch == collection.keyEpoch &&
                reviewed.reason == "collection_moved" &&
                reviewed.canDiscardDav
        )
        val state = refreshMovedReview(reviewed).first
        // The refreshed state must still show a confirmed departure before the resource is
        // retired.
        require(state.hasConfirmedDeparture(departures))
        val pending = pending("publish", state.uri, state.revision, emptyList())
        val durable = begin(pending)
        resources.operations().retireMoved(
            pending.id,
            pending.uri,
            pending.expectedDavRevision,
            pending.expectedSyncRevision,
            durable,
            true,
        )
        recover(::finishRecovered)
        // The returned counts come from a full new pass that runs after the retirement.
        return synchronize()
    }

    suspend fun resolve(reviewed: MorgaDavContactConflict, choice: MorgaDavConflictResolution): MorgaDavContactSyncResult {
        // A conflict from another collection or key epoch cannot be resolved here.
        require(reviewed.collectionId == collection.id && reviewed.epoch == collection.keyEpoch)
        require(reviewed.reason !in setOf("uid_collision", "collection_moved")) {
            "Bitte zuerst die Kontaktzuordnung bereinigen und den Vergleich aktualisieren."
        }
        // Recovery runs before the pull and the comparison, so the checks below see state after
        // any interrupted operations were finished through finishRecovered.
        recover(::finishRecovered)
        pullPrivate()
        val states = current()
        // single() throws if the reviewed resource is gone or its URI appears twice.
        val state = states.single { it.uri == reviewed.uri }
        require(state.records.none { it.id in departures }) {
            "Der Kontakt wurde inzwischen in einen anderen Bestand verschoben."
        }
        // The candidate is rebuilt from current data rather than taken from the review.
        val selected = candidate(state, states)
        require(!selected.identityCollision) {
            "Diese Kontakt-UID gehört bereits zu einer anderen DAV-Ressource."
        }
        // The reviewed conflict must still describe the current remote, local and private versions.
        require(
            state.pending &&
                state.revision == reviewed.davRevision &&
                selected.id == reviewed.contactId &&
                (selected.local?.version ?: 0L) == reviewed.localVersion &&
                (selected.privateRow?.revision ?: 0L) == reviewed.privateRevision &&
                selected.local?.conflict == null
        ) {
            "Die Kontaktfassungen wurden inzwischen geändert. Bitte erneut vergleichen."
        }
        // LOCAL sends the local card, or a deletion if the card is deleted, as the accepted
        // version. For any other choice the receive is the whole result.
        receive(selected, choice)
        if (choice != MorgaDavConflictResolution.LOCAL) return MorgaDavContactSyncResult(0, 1, emptyList())

        // After a LOCAL receive, states are reread so that publishing uses the resource's new
        // revision.
        val current = current()
        val accepted = current.single { it.uri == reviewed.uri }
        val snapshot = repository.store.snapshot()
        val local = snapshot.records.single { it.type == "contact.card" && it.id == selected.id }
        // If the store marked the card as conflicted, it is reported as cloud_conflict and not
        // published.
        if (local.conflict != null) return MorgaDavContactSyncResult(
            0,
            1,
            listOf(
                snapshotConflict(
                    accepted,
                    local.id,
                    local,
                    privateRows["contact.card" to local.id],
                    selected.remote,
                    "cloud_conflict"
                )
            )
        )
        val record = privateRows["contact.card" to local.id]
        // Publishing pushes the accepted local card back to DAV, so both sides end up equal.
        publish(local, record, accepted)
        return MorgaDavContactSyncResult(1, 1, emptyList())
    }

    /**
     * Called with an operation and its receipt only by finishRecovered for "receive" operations.
     * Otherwise it is a plain incremental pull.
     */
    private suspend fun pullPrivate(
        reviewed: MorgaDavPendingOperation? = null,
        receipt: MorgaDavOperationReceipt? = null
    ) {
        // Pre-validate the entire delta before the shared store accepts any row.
        guard()
        val received = mutableListOf<MorgaSyncRecord>()
        // Pages start after the last pinned revision, or at 0 before the first pull.
        var cursor = syncRevision ?: 0L
        var serverTracksDepartures: Boolean? = null
        var requestedSnapshot: Long? = null
        do {
            val page = resources.records(after = cursor, expectedSyncRevision = requestedSnapshot)
            // All pages must agree on whether the server tracks departures.
            require(serverTracksDepartures == null || serverTracksDepartures == page.relocationTracking)
            serverTracksDepartures = page.relocationTracking
            // Later pages request the revision resolved on the first page.
            requestedSnapshot = page.syncRevision
            received += page.records
            // More than 100,000 rows or a repeated (type, id) anywhere in the delta fails the
            // whole pull before anything is stored.
            require(received.size <= 100_000)
            require(received.map { it.type to it.id }.distinct().size == received.size)
            cursor = page.nextAfter
        } while (page.hasMore)

        val contactKinds = setOf("contact.addressbook", "contact.card")
        val validated = received.map { row ->
            require(row.type in contactKinds && row.formatVersion == 1)
            if (row.deleted) {
                // Deleted rows must carry no cipher; they are stored as tombstones with empty
                // plaintext.
                require(row.cipher == null)
                return@map CollectionPageRecord(row.type, row.id, CollectionRemote(
                    row.revision,
                    "",
                    row.deleted,
                    row.formatVersion
                ))
            }
            val cipher = requireNotNull(row.cipher)
            // The cipher must be filed under the row's own id, so a vault cannot be replayed under
            // another row.
            require(cipher.vaultId == row.id && cipher.formatVersion == 1)
            val plaintext = service.openVaultWithKey(
                MorgaRemoteVault(cipher, row.revision, "", emptyList()),
                key
            ).plaintext
            repository.validateRemote(row, plaintext)
            // The book must be this collection; every card must point to it.
            val matchesParent = if (row.type == "contact.addressbook") {
                // The only address book row allowed is this collection, with a "book-v1" payload.
                row.id == collection.id &&
                    AddressBookRepository.bookFields(plaintext)[0] == "book-v1"
            } else {
                AddressBookRepository.contactFields(plaintext)[1] == collection.id
            }
            require(matchesParent)
            CollectionPageRecord(row.type, row.id, CollectionRemote(
                row.revision,
                plaintext,
                row.deleted,
                row.formatVersion
            ))
        }

        // Departures are loaded at the revision the pull was pinned to, so they match the rows.
        val loadedDepartures = if (serverTracksDepartures == true) {
            val snapshot = requireNotNull(requestedSnapshot)
            val loaded = resources.departures(snapshot)
            require(loaded.all { it.type == "contact.card" })
            loaded
        } else {
            // Fail closed once departures were known but the server no longer tracks them.
            require(departures.isEmpty()) {
                "Der Server unterstützt den Wegzugsnachweis nicht mehr."
            }
            emptyList()
        }
        // The map is keyed by id alone, since every loaded departure is a card.
        val loadedDepartureMap = loadedDepartures.associateBy { it.id }

        // The rows we would hold after this pull are the previous mirror, overlaid with the new
        // rows, minus every departure.
        val candidateRows = privateRows.toMutableMap()
        for (row in received) candidateRows[row.type to row.id] = row
        loadedDepartures.forEach { departure -> candidateRows.remove(departure.type to departure.id) }
        // The collection's own book row must exist and be live, or nothing is stored.
        require(
            candidateRows["contact.addressbook" to collection.id]?.deleted
                ?.not() == true
        ) { "Bitte zuerst das eigene Adressbuch regulär synchronisieren." }
        receipt?.let { accepted ->
            for (operation in accepted.sync.applied.orEmpty()) {
                // Each applied row must be present at least at its revision or have departed later.
                val current = candidateRows[operation.type to operation.id]
                // Example: an applied row at revision 5 is accepted if we now hold revision 6, or
                // if it is gone with a departure at revision 7. A departure at revision 5 throws.
                require(
                    (current != null && current.revision >= operation.revision) ||
                        (loadedDepartureMap[operation.id]?.revision ?: 0L) > operation.revision
                )
            }
        }
        // Only a REMOTE resolution receipt fills this map. It maps each sent record to the version
        // sent and the revision the server applied.
        val concurrentRemoteMap: Map<Pair<String, String>, Pair<Long, Long>> =
            if (reviewed != null && reviewed.resolution == MorgaDavConflictResolution.REMOTE && receipt != null) {
                reviewed.records.associate { expected ->
                    val accepted = requireNotNull(receipt.sync.applied)
                    val row = accepted.single { it.type == expected.type && it.id == expected.id }
                    // Sent version paired with the revision the server applied.
                    (expected.type to expected.id) to (expected.version to row.revision)
                }
            } else {
                emptyMap()
            }

        commit {
            guard()
            assertOwnBook()
            // Sent rows that departed after being applied are acknowledged here, because they are
            // no longer among the received rows.
            val loadRows = if (reviewed != null && receipt != null) {
                // Acknowledge sent rows that departed after the server applied them.
                val stamps = receipt.sync.applied.orEmpty()
                reviewed.records.mapNotNull { initial ->
                    stamps.singleOrNull { stamp ->
                        stamp.type == initial.type && stamp.id == initial.id &&
                            (loadedDepartureMap[stamp.id]?.revision ?: 0L) > stamp.revision
                    }?.let { stamp -> initial.acknowledgement() to stamp.revision }
                }
            } else {
                emptyList()
            }
            (repository.store as EncryptedCollectionStore).receiveBatch(
                validated,
                concurrentRemoteMap,
                loadedDepartures,
                { record -> record.id == collection.id || record.type == "contact.card" },
                loadRows
            )
            guard()
        }
        // The store now holds the verified state; mirror it in memory.
        privateRows.clear()
        privateRows += candidateRows
        // The mirror is only updated after the commit succeeds, so a failed pull leaves the
        // previous revision, rows and departures in place.
        syncRevision = requestedSnapshot
        departures.clear()
        departures += loadedDepartureMap
        val mirror = repository.store.snapshot()
        // Mirrored for copyBookName and the book check in copyMoved.
        copyBook = mirror.records.singleOrNull {
            it.type == "contact.addressbook" && it.id == collection.id
        }
    }

    private suspend fun assertOwnBook() {
        // A book the repository does not list passes; a listed book must still resolve to the
        // "morga" origin.
        val book = repository.books().singleOrNull { it.id == collection.id } ?: return
        require(addressBookInventoryOrigin(book.source != null, book.readOnlyPublication) == "morga") {
            "Dieses Adressbuch gehört inzwischen zu einer anderen Quelle."
        }
    }

    /**
     * Reads every page of DAV resource states. After the first page, that page is passed back as
     * the snapshot for the following requests.
     */
    private suspend fun current(): List<MorgaDavResourceState> {
        val list = ArrayList<MorgaDavResourceState>()
        var after = ""
        var snapshot: MorgaDavStatePage? = null
        while (true) {
            val page = resources.current(after, snapshot = snapshot)
            if (snapshot == null) snapshot = page
            // Each page must report the same sync revision as the last pull, so DAV bindings and
            // private rows are compared at one revision.
            require(page.syncRevision == syncRevision) {
                "Der Kontaktbestand wurde zwischenzeitlich geändert. Bitte erneut aktualisieren."
            }
            list += page.resources
            // At most 100,000 resources, and each URI may appear only once.
            require(list.size <= 100000 && list.map { it.uri }.distinct().size == list.size)
            after = page.nextAfter
            if (!page.hasMore) return list
        }
    }

    private suspend fun candidate(state: MorgaDavResourceState, states: List<MorgaDavResourceState>): Candidate {
        // A resource may be bound to at most one record, and only to a card.
        require(state.records.size <= 1 && state.records.all { it.type == "contact.card" })
        val remote = rawCard(resources.resource(state.uri, state.revision))
        val rows = repository.store.snapshot().records
        // Live cards in this book whose UID equals the remote card's UID. This is empty for a
        // deleted resource.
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
        // A record with that id must be an empty tombstone or a card of this book.
        require(
            local == null || local.payload.isEmpty() ||
                AddressBookRepository.childBookId(local.type, local.payload) == collection.id
        )
        // A collision means several local cards share the UID, or another resource already binds
        // one of them.
        val collision = matches.size > 1 ||
            hasOtherHostedDavBinding(states, state.uri, "contact.card", matches.mapTo(HashSet()) { it.id })
        return Candidate(state, id, local, privateRows["contact.card" to id], remote, collision)
    }

    private fun conflict(value: Candidate): MorgaDavContactConflict? {
        val local = value.local
        val privateRow = value.privateRow
        val remote = value.remote
        // The first matching case sets the reason, so a UID collision outranks every other reason.
        val reason = when {
            value.identityCollision -> "uid_collision"
            value.state.records.isNotEmpty() && privateRow == null -> "binding_missing"
            local?.conflict != null -> "cloud_conflict"
            privateRow != null && value.state.records.singleOrNull()?.boundRevision != privateRow.revision ->
                "private_changed"
            local != null && !local.deleted && remote != null && card(local.payload).uid != remote.uid ->
                "uid_changed"
            // No conflict when there is no local card or it is clean, or when both sides agree:
            // both deleted, or both live with equal raw text.
            local == null || !local.dirty ||
                local.deleted == (remote == null) && (remote == null || card(local.payload).raw == remote.raw) ->
                return null
            else -> "local_changed"
        }
        return snapshotConflict(value.state, value.id, local, privateRow, remote, reason)
    }

    /**
     * Builds a conflict that refreshMovedReview can compare with a review. The local card is only
     * included when it is live and has a payload.
     */
    private fun snapshotConflict(
        state: MorgaDavResourceState,
        id: String,
        local: CollectionRecord?,
        privateRow: MorgaSyncRecord?,
        remote: VCardDocument?,
        reason: String,
    ): MorgaDavContactConflict {
        // The last four values are only set for collection_moved: the two discard flags depend on
        // the confirmed departure, and the two copy targets use copyBookName().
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
            moved && state.hasConfirmedDeparture(departures),
            moved && local != null && belongsToBook(local) &&
                departures[id]?.let { local.canDiscardScopedDeparture(it) } == true,
            copyBookName()?.takeIf {
                moved && local != null && !local.deleted && belongsToBook(local) &&
                    departures[id]?.let { local.canDiscardScopedDeparture(it) } == true
            },
            copyBookName()?.takeIf { moved && remote != null && state.hasConfirmedDeparture(departures) },
        )
    }

    // Turns a contact candidate into a pending operation for the chosen side, runs it
    // through the durable operations, and then hands recovery to the caller.
    private suspend fun receive(
        value: Candidate,
        choice: MorgaDavConflictResolution?,
    ) {
        // LOCAL picks the local card unless it is deleted; any other choice, including null, takes
        // the remote card.
        val selected = when (choice) {
            MorgaDavConflictResolution.LOCAL -> value.local?.takeUnless(CollectionRecord::deleted)?.let { card(it.payload) }
            else -> value.remote
        }
        // A null selection becomes a deletion. Otherwise the raw card is wrapped with "card-v1"
        // and the collection id, then encrypted with the collection key.
        val change = MorgaSyncChange(
            "contact.card",
            value.id,
            value.privateRow?.revision ?: 0,
            selected == null,
            selected?.let { service.encryptVault(value.id, CollectionFields.encode("card-v1", collection.id, it.raw), key) },
            collectionId = collection.id,
        )
        // The sent record uses the local version, or 1 for a card that is not held locally.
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
        recover(::finishRecovered)
    }

    /**
     * Each operation gets a new id and is tied to the collection, key epoch and pinned sync
     * revision, which must already be set.
     */
    private fun pending(action: String, uri: String, revision: Long, records: List<MorgaDavSentRecord>, resolution: MorgaDavConflictResolution? = null): MorgaDavPendingOperation {
        val id = newCalendarRecordId()
        return MorgaDavPendingOperation(id, collection.id, collection.keyEpoch, action, uri, revision, requireNotNull(syncRevision), records, resolution = resolution)
    }

    // Received changes are settled by the private pull; sent records are acknowledged
    // inside the commit gate before the collection is pulled again.
    internal suspend fun finishRecovered(
        pending: MorgaDavPendingOperation,
        receipt: MorgaDavOperationReceipt,
    ) {
        // A receipt for another collection or key epoch is rejected.
        require(pending.collectionId == collection.id && pending.epoch == collection.keyEpoch)
        if (pending.action == "receive") {
            pullPrivate(pending, receipt)
            return
        }
        commit {
            guard()
            val sync = receipt.sync
            // The receipt's revisions are validated against the sent records; getValue throws if
            // one is missing.
            val revisions = sync.validatedRevisions(pending.records.map { it.acknowledgement() })
            pending.records.forEach {
                repository.store.acknowledge(it.acknowledgement(), revisions.getValue(it.type to it.id))
            }
            guard()
        }
        // Pulling afterwards brings the mirror up to the revisions that were just acknowledged.
        pullPrivate()
    }

    /**
     * Payload field 1 must name this collection; field 2 is the vCard text, which must pass
     * validation.
     */
    private fun card(payload: String): VCardDocument {
        val fields = AddressBookRepository.contactFields(payload)
        require(fields[1] == collection.id)
        return VCardDocument(fields[2]).validate()
    }
}

data class MorgaDavCollectionMaterial(
    val key: String,
    val type: String,
    val blob: String
)

data class MorgaDavCollectionRotation(
    val previousKey: String,
    val currentKey: String
)

data class MorgaDavCollectionInvitation(
    val id: String,
    val objectKey: String,
    val ownerInstallationId: String,
    val hostInstallationId: String
)
