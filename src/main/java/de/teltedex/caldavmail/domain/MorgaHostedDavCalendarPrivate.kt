/*
 * Pulls one hosted calendar collection from its remote record listing into a local encrypted event
 * store, and can discard scoped local changes against the last pulled state. pull reads every
 * record page at one sync revision and fetches departures when relocation tracking is reported. It
 * decodes each record to plaintext, then hands the page, revision, departures and receipt-derived
 * choices to the store inside commit. The cached records, baseline, revision, departures and
 * blocked relocations change only after that commit returns, so a pull that throws leaves them
 * unchanged. discardLocal reuses this cached state, so it needs a pull that set syncRevision
 * first.
 */
package de.teltedex.caldavmail.domain

/**
 * commit receives each store write as a suspend block and decides how it runs; guard is invoked
 * before and after every store write and before every vault open.
 */
internal class MorgaHostedDavCalendarPrivate @PublishedApi internal constructor(
    private val collection: MorgaOwnedCollection,
    @PublishedApi internal val session: MorgaCloudSession,
    private val key: String,
    private val resources: MorgaHostedDavResources,
    fileService: MorgaCloudService,
    private val events: EncryptedCalendarEventStore,
    private val commit: suspend (suspend () -> Unit) -> Unit,
    @PublishedApi internal val guard: suspend () -> Unit,
    private val preferLocalOriginals: Boolean = false,
    allowLocalInitialization: Boolean = false,
) {
    private val allowLocalInitialization = allowLocalInitialization

    /**
     * Stays null until a pull stores the listing's revision; discardLocal calls requireNotNull on
     * it.
     */
    var syncRevision: Long? = null
        private set
    /**
     * Keyed by (type, id) pairs such as ("calendar.event", id); records hands out a copy so
     * callers cannot change the cache.
     */
    private var known = emptyMap<Pair<String, String>, MorgaSyncRecord>()
    val records: Map<Pair<String, String>, MorgaSyncRecord> get() = known.toMap()
    /**
     * Decoded plaintext of the last pull, keyed like known; discardLocal sends it back to the
     * store as the baseline page.
     */
    private var plaintext = emptyMap<Pair<String, String>, CollectionRemote>()
    val baseline: Map<Pair<String, String>, CollectionRemote> get() = plaintext.toMap()
    /**
     * Keyed by event id from the departure rows of the last pull.
     */
    var departures: Map<String, CollectionDeparture> = emptyMap()
        private set
    var blockedRelocations: Set<String> = emptySet()
        private set

    init {
        // Only live, DAV-enabled calendars of origin "morga" are accepted.
        require(collection.kind == "calendar" && collection.origin == "morga" && collection.davEnabled && !collection.deleted)
        // Team calendars are rejected here.
        require(collection.teamCalendarId == null) {
            "Teamkalender benötigen den zugehörigen Team-Rückweg."
        }
    }

    // File access that runs the guard before a vault is opened.
    private val guardedFiles = object : MorgaCloudService by fileService {
        override suspend fun openVaultWithKey(vault: MorgaRemoteVault, key: String): MorgaOpenedVault {
            guard()
            return fileService.openVaultWithKey(vault, key)
        }
    }

    /**
     * Rebuilds the page from the cached baseline, so the store compares local edits against
     * exactly what the last pull decoded.
     */
    suspend fun discardLocal(expected: CalendarEventStoreSnapshot, ids: Set<String>) {
        guard()
        val page = plaintext.map { (identity, remote) ->
            CollectionPageRecord(identity.first, identity.second, remote)
        }
        commit {
            guard()
            events.discardScopedLocal(
                collection.id,
                session.userId,
                page,
                requireNotNull(syncRevision),
                departures.values.toList(),
                expected,
                ids,
            )
            guard()
        }
    }

    suspend fun pull(
        reviewed: MorgaDavPendingOperation? = null,
        receipt: MorgaDavOperationReceipt? = null,
    ) {
        // reviewed and receipt must be given together or both omitted.
        require((reviewed == null) == (receipt == null))
        reviewed?.let {
            require(it.collectionId == collection.id && it.epoch == collection.keyEpoch)
            it.validateReceipt(requireNotNull(receipt))
        }
        guard()
        val snapshot = events.snapshot()
        // A blank cloudUserId means the store is not yet bound to any account; otherwise it must
        // match this session.
        require(snapshot.cloudUserId.isBlank() || snapshot.cloudUserId == session.userId)
        // Read all pages at the revision reported by the first page.
        val fetched = ArrayList<MorgaSyncRecord>()
        var after = 0L
        var targetRevision: Long? = null
        var enumerationTracking: Boolean? = null
        do {
            // The first request passes a null expected revision; each later page is pinned to the
            // revision the previous reply reported.
            val reply = resources.records(after, expectedSyncRevision = targetRevision)
            // The relocation tracking flag must not change between pages of one listing.
            require(
                enumerationTracking == null ||
                    enumerationTracking == reply.relocationTracking
            )
            enumerationTracking = reply.relocationTracking
            targetRevision = reply.syncRevision
            fetched.addAll(reply.records)
            // Caps the listing at 100000 records and rejects any (type, id) that appears twice,
            // even across pages.
            require(fetched.size <= 100_000 && fetched.map { it.type to it.id }.distinct().size == fetched.size)
            after = reply.nextAfter
        } while (reply.hasMore)
        val next = fetched.associateBy { it.type to it.id }
        val moved: List<CollectionDeparture> = if (enumerationTracking == true) {
            resources.departures(requireNotNull(targetRevision)).also { rows ->
                require(rows.all { it.type == "calendar.event" })
            }
        } else {
            // Departures recorded earlier cannot be kept once the server stops reporting tracking.
            require(departures.isEmpty()) { "Der Server unterstützt den Wegzugsnachweis nicht mehr." }
            emptyList()
        }
        val movedById = moved.associateBy { it.id }
        // An empty listing with no receipt is only accepted when local initialization is allowed
        // and the local calendar and its source format are both at revision 0.
        if (next.isEmpty() && receipt == null && allowLocalInitialization) {
            // An empty collection may only be initialized from a calendar that was never synced.
            val local = events.snapshot()
            require(
                local.calendars.singleOrNull { it.id == collection.id }
                    ?.takeIf { it.revision == 0L } != null &&
                    (local.cloudSourceFormats[collection.id]?.revision ?: 0L) == 0L
            )
            // Returning here leaves the cached records and baseline empty while still recording
            // the revision and departures.
            known = emptyMap(); plaintext = emptyMap(); syncRevision = targetRevision
            departures = movedById
            blockedRelocations = emptySet()
            return
        }
        // Every other pull needs a live source record for this collection.
        requireNotNull(next["calendar.source" to collection.id]?.takeUnless { it.deleted }) {
            "Bitte zuerst den eigenen Kalender regulär synchronisieren."
        }
        // Each applied entry must appear at an equal or higher revision, or be an event whose
        // departure is newer; applied revision 5 with listed revision 4 passes only if a departure
        // has revision 6 or more.
        receipt?.let {
            require(
                (it.sync.applied ?: emptyList()).all { applied ->
                    val local = next[applied.type to applied.id]
                    (local != null && local.revision >= applied.revision) ||
                        (
                            applied.type == "calendar.event" &&
                                (movedById[applied.id]?.revision ?: 0L) > applied.revision
                        )
                }
            )
        }
        val sourceSync = CalendarOriginalSourceSync(
            service = guardedFiles,
            session = session,
            key = key,
            local = events.originalDocuments,
            preferLocalOriginals = preferLocalOriginals,
        )
        val eventSync = CalendarOriginalRecordSync(
            service = guardedFiles,
            session = session,
            key = key,
            local = events.originalDocuments,
            preferLocalOriginals = preferLocalOriginals,
        )
        // Decoding follows listing order, with guard around each record.
        val decoded = fetched.map { record ->
            guard()
            val remote = when (record.type) {
                "calendar.source" -> {
                    require(record.id == collection.id && record.formatVersion in 1..2)
                    // A null hydration result for a format 2 source is stored as an empty string.
                    if (record.formatVersion == 2) {
                        CollectionRemote(
                            record.revision,
                            sourceSync.hydrate(record)?.encode().orEmpty(),
                            record.deleted,
                            2,
                        )
                    } else {
                        // A format 1 source must be live and its cipher must name this record and
                        // format 1.
                        val cipher = requireNotNull(record.cipher)
                        require(!record.deleted && cipher.vaultId == record.id && cipher.formatVersion == 1)
                        val plain = guardedFiles.openVaultWithKey(
                            MorgaRemoteVault(cipher, record.revision, "", emptyList()),
                            key,
                        ).plaintext
                        // Decoding validates the definition before it is stored.
                        MorgaCalendarDefinition.decode(record.id, plain, record.revision)
                        CollectionRemote(
                            record.revision,
                            plain,
                            false,
                        )
                    }
                }
                "calendar.event" -> eventSync.hydrate(record)
                else -> throw IllegalStateException("Unbekannter Kalenderdatensatz.")
            }
            guard()
            CollectionPageRecord(record.type, record.id, remote)
        }
        // Maps each reviewed (type, id) to the revision the receipt validated for it.
        val receiptAcceptedRevisions = if (reviewed != null) {
            requireNotNull(receipt).sync.validatedRevisions(reviewed.records.map { it.acknowledgement() })
        } else {
            emptyMap()
        }
        // Publishing, emptying the source or a LOCAL conflict resolution count as an echo of this
        // client's own write.
        val ownRecoveryEcho = reviewed != null &&
            (setOf("publish", "empty_source").contains(reviewed.action) ||
                reviewed.resolution == MorgaDavConflictResolution.LOCAL)
        // getValue throws if any reviewed record lacks a validated revision.
        val choices = if (reviewed != null && (ownRecoveryEcho || reviewed.action == "receive")) {
            reviewed.records.associate { stamp ->
                (stamp.type to stamp.id) to
                    (stamp.version to receiptAcceptedRevisions.getValue(stamp.type to stamp.id))
            }
        } else {
            emptyMap()
        }
        // Confirmations are only passed on when a departure is newer than an accepted event revision.
        val confirmations = if (
            reviewed != null &&
            reviewed.records.any {
                // Departure revision 7 against accepted revision 5 triggers confirmations; with no
                // accepted revision the comparison uses Long.MAX_VALUE and cannot pass.
                it.type == "calendar.event" &&
                    (movedById[it.id]?.revision ?: 0L) >
                    (receiptAcceptedRevisions[it.type to it.id] ?: Long.MAX_VALUE)
            }
        ) {
            reviewed.records.map { it.acknowledgement() to receiptAcceptedRevisions.getValue(it.type to it.id) }
        } else {
            emptyList()
        }
        // Set inside the commit block so the result can be published after commit returns.
        var blocked = emptySet<String>()
        commit {
            guard()
            blocked = events.receiveScopedCloud(
                collection.id,
                session.userId,
                decoded,
                requireNotNull(targetRevision),
                choices,
                ownRecoveryEcho,
                moved,
                confirmations,
            )
            guard()
        }
        // Cached state is replaced only after the store write has completed.
        known = next
        plaintext = decoded.associate { (it.type to it.id) to it.remote }
        syncRevision = targetRevision
        departures = movedById
        blockedRelocations = blocked
    }
}
