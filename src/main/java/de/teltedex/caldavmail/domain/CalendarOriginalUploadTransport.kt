/*
 * Wraps a legacy collection transport so that calendar uploads containing any eligible record with
 * format version above 1 go to the cloud service as one atomic group, while all other uploads fall
 * through to the legacy transport. pull records the server revision and atomic-upload support once
 * the last page arrives. planUploads then checks that the local event store still matches that
 * revision and the given snapshot, builds the group and keeps it with the captured store snapshot.
 * push must receive exactly that group and pushes it against the downloaded cursor, so the calls
 * must run pull, planUploads, push in that order.
 */
package de.teltedex.caldavmail.domain

internal class CalendarOriginalUploadTransport(
    private val legacy: CollectionTransport,
    private val service: MorgaCloudService,
    private val session: MorgaCloudSession,
    private val key: String,
    private val events: EncryptedCalendarEventStore,
    private val enabled: Boolean = getCalendarOriginalsEnabled(),
    private val requireCurrentAccount: suspend () -> Unit,
) : CollectionTransport, CollectionUploadPlanner {
    /**
     * Set only when pull returns a batch with no further pages; while null, atomic planning and
     * pushing fail their checks.
     */
    private var downloadedCursor: Long? = null
    private var inventory: CollectionInventoryAnnotations? = null
    /**
     * Store snapshot and group from the last atomic planning; cleared by pull and planUploads so
     * an old plan never reaches push, and non-null sends push down the atomic path.
     */
    private var publication: Pair<CalendarEventStoreSnapshot, List<CollectionRecord>>? = null
    private var serverSupportsAtomicUpload = false

    // Attachment calls are bracketed by account checks on both sides.
    private val guardedService = object : MorgaCloudService by service {
        override suspend fun hasCalendarAttachment(
            session: MorgaCloudSession,
            id: String,
        ): Boolean {
            requireCurrentAccount()
            return service.hasCalendarAttachment(session, id).also {
                requireCurrentAccount()
            }
        }

        override suspend fun getCalendarAttachment(
            session: MorgaCloudSession,
            id: String,
        ): MorgaVaultCipher? {
            requireCurrentAccount()
            return service.getCalendarAttachment(session, id).also {
                requireCurrentAccount()
            }
        }

        override suspend fun putCalendarAttachment(
            session: MorgaCloudSession,
            id: String,
            cipher: MorgaVaultCipher,
        ) {
            requireCurrentAccount()
            service.putCalendarAttachment(session, id, cipher)
            requireCurrentAccount()
        }
    }

    fun withInventoryAnnotations(value: CollectionInventoryAnnotations): CalendarOriginalUploadTransport {
        // Annotations can only be attached before a complete pull has set the cursor.
        check(downloadedCursor == null) { "Die Inventurzuordnung muss vor dem Abruf feststehen." }
        inventory = value
        return this
    }

    override suspend fun pull(since: Long): MorgaSyncBatch {
        // Any new download invalidates an existing plan.
        publication = null
        return legacy.pull(since).also { batch ->
            if (!batch.hasMore) {
                downloadedCursor = batch.currentRevision
                serverSupportsAtomicUpload = batch.isCalendarAtomicUpload
            }
        }
    }

    override suspend fun planUploads(
        snapshot: List<CollectionRecord>,
        eligible: List<CollectionRecord>,
    ): List<List<CollectionRecord>> {
        publication = null
        // For example, if every eligible record has format version 1, the result is the plain
        // legacy batching and no plan is stored.
        if (!enabled || eligible.none { it.minimumFormatVersion > 1 }) {
            return collectionPushBatches(eligible).toList()
        }
        requireCurrentAccount()
        check(serverSupportsAtomicUpload) { "Der Server unterstützt noch keinen atomaren Kalender-Upload." }
        val captured = events.snapshot()
        val cursor = captured.syncRevision
        check(downloadedCursor != null && cursor == downloadedCursor) {
            "Der Kalenderbestand wurde zwischenzeitlich synchronisiert."
        }
        // Rebuilds the current records from the captured store, keyed by type and id, to compare
        // with the caller's snapshot.
        val current = calendarCollectionSnapshot(captured, null).records.associateBy {
            it.type to it.id
        }
        // Sizes must match and each snapshot record must equal its rebuilt counterpart apart from
        // the enabled flag, so nothing was added, removed or edited in between.
        check(snapshot.size == current.size && snapshot.all { record ->
            current[record.type to record.id]?.copy(enabled = record.enabled) == record
        }) { "Der Kalenderbestand wurde während der Uploadplanung geändert." }
        val sources = snapshot.filter {
            it.type == "calendar.source" &&
                it.minimumFormatVersion > 1 &&
                it.enabled
        }
        // Sources come first, so when a source is also eligible, distinctBy keeps the snapshot
        // copy and the group holds it once.
        val group = (sources + eligible).distinctBy { it.type to it.id }
        // The group must hold between 1 and 10000 records, each with format version 1 or 2.
        require(group.isNotEmpty() && group.size <= 10000 &&
            group.all { it.minimumFormatVersion in 1 until 3 }
        ) {
            "Die atomare Kalendergruppe überschreitet die unterstützten Grenzen."
        }
        val snapshotIds = sources.mapTo(mutableSetOf()) { it.id }
        eligible.filter {
            it.type == "calendar.event" &&
                it.minimumFormatVersion == 2
        }.forEach { upload ->
            val stored = captured.records.single { it.recordId == upload.id }
            // Every version-2 event must have its source inside the group.
            require(morgaCalendarRecordId(stored.sourceId) in snapshotIds) {
                "Die Originalquelle des ausstehenden Termins fehlt."
            }
        }
        publication = captured to group
        return listOf(group)
    }

    override suspend fun push(records: List<CollectionRecord>): MorgaSyncApplyResult {
        // With no stored plan, the call is handled entirely by the legacy transport.
        val planned = publication ?: return legacy.push(records)
        // The list must equal the planned group exactly, in content and order.
        check(enabled && records == planned.second) {
            "Eine atomare Kalendergruppe darf nicht aufgeteilt werden."
        }
        requireCurrentAccount()
        val captured = events.snapshot()
        val syncRevision = captured.syncRevision
        check(downloadedCursor != null && syncRevision == downloadedCursor) {
            "Der Kalenderbestand wurde zwischenzeitlich synchronisiert."
        }
        val sourceSync = CalendarOriginalSourceSync(
            guardedService,
            session,
            key,
            events.originalDocuments,
        )
        val recordSync = CalendarOriginalRecordSync(
            guardedService,
            session,
            key,
            events.originalDocuments,
        )
        // The account is checked again before each record is turned into a change.
        val changes = records.map { record ->
            requireCurrentAccount()
            when {
                record.type == "calendar.event" ->
                    recordSync.externalize(record)
                record.type == "calendar.source" &&
                        record.minimumFormatVersion == 2 ->
                    if (record.deleted) {
                        sourceSync.externalizeDeletion(record)
                    } else {
                        sourceSync.externalize(planned.first, record.id)
                    }
                /**
                 * Version-1 sources are encrypted inline; deleted ones carry no cipher.
                 */
                record.type == "calendar.source" -> MorgaSyncChange(
                    type = record.type,
                    id = record.id,
                    expectedRevision = record.revision,
                    deleted = record.deleted,
                    cipher = (if (record.deleted) null else service.encryptVault(
                        record.id,
                        record.payload,
                        key,
                    )),
                    fileIds = emptyList(),
                )
                else -> error("Unbekannter Kalenderdatensatz.")
            }
        }
        requireCurrentAccount()
        // Never null here, because the revision check above already required a value.
        val cursor = requireNotNull(downloadedCursor)
        // Without inventory annotations, the changes are pushed as built.
        val annotated = inventory?.annotate(records, changes) ?: changes
        return service.pushCalendarSyncRecords(session, cursor, annotated).also {
            requireCurrentAccount()
            inventory?.acknowledged(it)
        }
    }

    /**
     * Local commits, decoding and validation are passed straight to the legacy transport.
     */
    override suspend fun <T> commitLocally(action: suspend () -> T): T = legacy.commitLocally(action)
    override suspend fun decode(record: MorgaSyncRecord): String = legacy.decode(record)

    override suspend fun validateRecord(record: MorgaSyncRecord) {
        legacy.validateRecord(record)
    }
}
