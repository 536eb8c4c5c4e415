package de.teltedex.caldavmail.domain

import java.util.LinkedHashMap

class MorgaHostedDavContacts {
    private lateinit var repository: AddressBookRepository
    private lateinit var service: MorgaCloudService
    private lateinit var key: String
    private lateinit var collection: MorgaOwnedCollection
    // The own address-book record as stored after the latest private pull.
    private var copyBook: CollectionRecord? = null
    // null until the first private pull, which then starts at cursor 0
    private var syncRevision: Long? = null
    private lateinit var resources: MorgaHostedDavResources
    // Private rows of the latest complete pull, keyed by type and id.
    private lateinit var privateRows: LinkedHashMap<Pair<String, String>, MorgaSyncRecord>
    // Departures of the latest complete pull, keyed by record id.
    private lateinit var departures: LinkedHashMap<String, CollectionDeparture>
    // Checked before a pull and around its commit.
    private lateinit var guard: suspend () -> Unit

    private lateinit var commit: suspend (suspend () -> Unit) -> Unit

    private suspend fun pullPrivate(
        reviewed: MorgaDavPendingOperation? = null,
        receipt: MorgaDavOperationReceipt? = null
    ) {
        // Pre-validate the entire delta before the shared store accepts any row.
        guard()
        val received = mutableListOf<MorgaSyncRecord>()
        var cursor = syncRevision ?: 0L
        var serverTracksDepartures: Boolean? = null
        var requestedSnapshot: Long? = null
        do {
            val page = resources.records(after = cursor, snapshot = requestedSnapshot)
            // Every page must report the same departure-tracking mode; a switch mid-pull aborts
            // the whole pull.
            require(serverTracksDepartures == null || serverTracksDepartures == page.relocationTracking)
            serverTracksDepartures = page.relocationTracking
            // Later pages request the revision resolved on the first page.
            requestedSnapshot = page.syncRevision
            received += page.records
            // At most 100,000 rows are accepted across all pages of one pull.
            require(received.size <= 100_000)
            // A type and id pair may appear only once in the whole delta, even across pages.
            require(received.map { it.type to it.id }.distinct().size == received.size)
            cursor = page.nextAfter
        } while (page.hasMore)

        val contactKinds = setOf("contact.addressbook", "contact.card")
        val validated = received.map { row ->
            require(row.type in contactKinds && row.formatVersion == 1)
            if (row.deleted) {
                // Deleted rows must carry no ciphertext and are passed on with empty plaintext.
                require(row.cipher == null)
                return@map CollectionPageRecord(row.type, row.id, CollectionRemote(
                    row.revision,
                    "",
                    row.deleted,
                    row.formatVersion
                ))
            }
            val cipher = requireNotNull(row.cipher)
            // The ciphertext must name this row's id as its vault.
            require(cipher.vaultId == row.id && cipher.formatVersion == 1)
            val plaintext = service.openVaultWithKey(
                MorgaRemoteVault(cipher, row.revision, "", emptyList()),
                key
            ).plaintext
            repository.validateRemote(row, plaintext)
            // The book must be this collection; every card must point to it.
            val matchesParent = if (row.type == "contact.addressbook") {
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
        val loadedDepartureMap = loadedDepartures.associateBy { it.id }

        // Candidate view is the previous rows, overwritten by received rows, minus departed cards.
        // It is built before the commit so the checks below can fail without touching the store.
        val candidateRows = privateRows.toMutableMap()
        for (row in received) candidateRows[row.type to row.id] = row
        loadedDepartures.forEach { departure -> candidateRows.remove(departure.type to departure.id) }
        require(
            candidateRows["contact.addressbook" to collection.id]?.deleted
                ?.not() == true
        ) { "Bitte zuerst das eigene Adressbuch regulär synchronisieren." }
        receipt?.let { accepted ->
            for (operation in accepted.sync.applied.orEmpty()) {
                // Each applied row must be present at least at its revision or have departed later.
                val current = candidateRows[operation.type to operation.id]
                require(
                    (current != null && current.revision >= operation.revision) ||
                        (loadedDepartureMap[operation.id]?.revision ?: 0L) > operation.revision
                )
            }
        }
        // Only filled when a REMOTE resolution was accepted. single() throws unless the server
        // applied exactly one row for each reviewed record.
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
            // Repeated inside the commit because state may have changed since the checks above.
            guard()
            assertOwnBook()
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
            // Only the own book or card rows pass the filter.
            repository.store.receiveBatch(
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
        // This is the last page's revision, so the next pull continues from there.
        syncRevision = requestedSnapshot
        departures.clear()
        departures += loadedDepartureMap
        val mirror = repository.store.snapshot()
        // Becomes null unless the store holds exactly one matching own book.
        copyBook = mirror.records.singleOrNull {
            it.type == "contact.addressbook" && it.id == collection.id
        }
    }
}
