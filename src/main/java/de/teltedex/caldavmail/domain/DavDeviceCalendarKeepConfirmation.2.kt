/*
 * Checks and prepares "keep" operations, which stamp a resource's native calendar rows with a
 * marker built from the request. prepareDavDeviceCalendarKeepBatch goes through
 * prepareDavCalendarKeepMetadataChanges. That function calls proveKeptSource, then builds
 * assertions plus one update per row setting dirty to "0" and sync_data3 to the marker.
 * observeDavDeviceCalendarKeep later reads the native inventory back to confirm the marker landed
 * and the rows still match the captured frames. The review and provenance builders put the
 * pre-keep sync_data3 back on confirmed rows, so a later review does not see the keep's own write
 * as a change. Request state matters throughout: DISPATCHING requests are prepared and observed,
 * while CONFIRMED ones are also observed and get their marker undone.
 */
package de.teltedex.caldavmail.domain

/**
 * Builds the marker from the request id plus the last completed transfer, if there is one. For
 * example, id "r1" with transfers ["a", "t2"] gives "keep:r1:t2", and an empty transfer list gives
 * "keep:r1".
 */
internal fun davCalendarKeepMarker(request: DavDeviceCalendarKeptRequest): String =
    "keep:${request.id}${request.completedTransfers.lastOrNull()?.let { ":$it" } ?: ""}"

/**
 * A keep counts as observed only while the request is still listed on the binding, is DISPATCHING
 * or CONFIRMED, and passes the metadata check. That check uses the native marker matcher instead
 * of a plain sync_data3 comparison.
 */
internal fun observeDavDeviceCalendarKeep(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    inventory: DavDeviceCalendarInventory,
): Boolean = binding.calendarKeeps.contains(request) &&
    request.state in setOf(DavDeviceOperationState.DISPATCHING, DavDeviceOperationState.CONFIRMED) &&
    observeDavCalendarKeptMetadata(binding, request.snapshot, davCalendarKeepMarker(request), inventory) { key, row ->
        davCalendarKeptNativeMarkerMatches(request, key, row)
    }

/**
 * Returns false for every mismatch instead of throwing; only binding.validate() or a frame without
 * "_id" can throw. The default matcher just compares sync_data3 with the marker.
 */
internal fun observeDavCalendarKeptMetadata(
    binding: DavDeviceBinding,
    snapshot: DavDeviceCalendarKeptSnapshot,
    marker: String,
    inventory: DavDeviceCalendarInventory,
    markerMatches: (String, DavDeviceCalendarRow) -> Boolean = { _, row ->
        row["sync_data3"] == marker
    },
): Boolean {
    binding.validate()
    // The inventory must belong to this binding, target the provider calendar, and encode exactly
    // as the calendar signature captured in the snapshot.
    if (inventory.bindingId != binding.id) return false
    val calendarId = binding.provider?.calendarId ?: return false
    if (inventory.calendar.id != calendarId || inventory.calendar.encode() != snapshot.calendarSignature) return false
    val frames = snapshot.localFrames.mapValues { decodeDavCalendarKeptFrame(it.value) }
    // getValue throws if a decoded frame has no "_id".
    val frameIds = frames.values.map { it.values.getValue("_id") }.toSet()
    // Expected sync ids are derived from the snapshot's frame keys, not from the row values.
    val frameSyncIds = frames.keys.mapTo(linkedSetOf()) { davCalendarSyncId(binding.id, snapshot.resourceId, it) }
    // If the members cannot be resolved, the result is "not observed" rather than an exception.
    val members = runCatching { davCalendarKeptMembers(binding, snapshot) }.getOrElse { return false }

    // With no frames, the keep removed the resource locally. It is confirmed only if the snapshot
    // says it is absent locally and no event row still links to it by provider id,
    // child-of-master, member sync id or binding/resource key.
    if (frames.isEmpty()) {
        val providerIds = members.values.map { it.providerId }.toSet()
        // Native ids of the members whose baseline is a master event.
        val parentIds = members.values.mapNotNullTo(linkedSetOf()) { member ->
            val baseline = member.common?.let { DavDeviceCalendarNativeBaseline.decode(it.baselineProjection) }
            baseline?.event?.takeIf { it["original_id"].isNullOrEmpty() }?.get("_id")
        }
        return !snapshot.localPresent && inventory.events.none { row ->
            row.id.toString() in providerIds ||
                row["original_id"] in parentIds ||
                row["_sync_id"] in members.keys.mapTo(linkedSetOf()) {
                    davCalendarSyncId(binding.id, snapshot.resourceId, it)
                } ||
                row["sync_data1"] == binding.id &&
                row["sync_data2"] == davCalendarResourceKey(snapshot.resourceId)
        }
    }

    // Collects every row that belongs to the resource: matched by frame id, by sync id, by the
    // binding/resource key pair, or as a child (original_id) of a live master frame.
    val currentRows = inventory.events.filter { row ->
        row.id.toString() in frameIds ||
            row["_sync_id"] in frameSyncIds ||
            row["sync_data1"] == binding.id &&
            row["sync_data2"] == davCalendarResourceKey(snapshot.resourceId) ||
            row["original_id"] in frames.values
                .filter { it.values["original_id"].isNullOrEmpty() }
                .map { it.values["_id"] }
    }
    // singleOrNull yields null both when no frame is a master and when several are, so either case
    // falls back to the historical master.
    val liveMaster = frames.values.singleOrNull { it.values["original_id"].isNullOrEmpty() }
    val master = liveMaster
        ?: snapshot.historicalMaster.takeIf { it.isNotEmpty() }?.let { decodeDavCalendarKeptFrame(it) }
        ?: return false
    if (liveMaster == null) {
        // A historical master must be gone natively while a kept row already carries the marker.
        if (inventory.events.any { it.id.toString() == master.values["_id"] }) return false
        // With only a historical master, at least one framed row must already carry the marker.
        if (currentRows.none { it.id.toString() in frameIds && it["sync_data3"] == marker }) return false
    } else if (currentRows.none {
            it.id.toString() == master.values["_id"] && it["sync_data3"] == marker
        }
    ) {
        return false
    }
    // Rows that are not in the frames, such as natively created occurrences, must have dirty and
    // deleted flags of "0" or "1" and lastSynced "0". A mapped member's identity fields must equal
    // its baseline. An unmapped row must at least yield an occurrence key against the master, or
    // the check fails.
    currentRows.filter { it.id.toString() !in frameIds }.forEach { row ->
        if (row["dirty"] !in setOf("0", "1") || row["deleted"] !in setOf("0", "1") ||
            row["lastSynced"] != "0"
        ) {
            return false
        }
        val member = members.values.singleOrNull { it.providerId == row.id.toString() }
        val baseline = member?.common?.let { DavDeviceCalendarNativeBaseline.decode(it.baselineProjection) }
        if (baseline != null) {
            if (davCalendarNativeIdentityFields.any { row[it] != baseline.event[it] }) return false
        } else if (runCatching {
                davCalendarNativeOccurrenceKey(DavDeviceCalendarRow.of(master.values), row)
            }.isFailure
        ) {
            return false
        }
    }
    // A framed row that no longer exists is skipped, so deleting a kept row natively does not
    // break the observation.
    frames.forEach { (id, frame) ->
        val row = currentRows.singleOrNull { it.id.toString() == frame.values["_id"] } ?: return@forEach
        if (!markerMatches(id, row) ||
            row["dirty"] !in setOf("0", "1") || row["deleted"] !in setOf("0", "1")
        ) {
            return false
        }
        // The expected frame is the captured frame as the keep update should have left it: dirty
        // cleared and marker written.
        val expected = frame.values.toMutableMap()
        expected["dirty"] = "0"
        expected["sync_data3"] = marker
        // Identity fields other than sync_data3 must still equal the captured frame.
        if ((davCalendarNativeIdentityFields - "sync_data3").any { row[it] != frame.values[it] }) {
            return false
        }
        val current = DavDeviceCalendarKeptFrame(
            expected,
            frame.attendees,
            frame.reminders,
            frame.properties,
        )
        // The full re-encoded comparison runs only for clean rows (dirty "0"). A row marked dirty
        // "1" after the keep may differ in non-identity data.
        if (row["dirty"] == "0" && encodeDavCalendarKeptFrame(davCalendarKeptFrame(inventory, row)) !=
            encodeDavCalendarKeptFrame(current)
        ) {
            return false
        }
    }
    return true
}

/**
 * If no keep, or more than one keep, targets the resource, the inventory is returned unchanged. A
 * DISPATCHING request or native step throws "confirmation_pending", and any state other than
 * CONFIRMED passes through. A confirmed keep that cannot be observed throws
 * "confirmation_unproven". Otherwise each framed row gets its captured sync_data3 back.
 */
internal fun davCalendarKeepReviewInventory(
    binding: DavDeviceBinding,
    resourceId: String,
    inventory: DavDeviceCalendarInventory,
): DavDeviceCalendarInventory {
    val request = binding.calendarKeeps.singleOrNull { it.snapshot.resourceId == resourceId }
        ?: return inventory
    if (request.state == DavDeviceOperationState.DISPATCHING || request.nativeStep?.state == DavDeviceOperationState.DISPATCHING) {
        throw DavDeviceCalendarKeptChangesUnavailable("confirmation_pending")
    }
    if (request.state != DavDeviceOperationState.CONFIRMED) return inventory
    if (!observeDavDeviceCalendarKeep(binding, request, inventory)) {
        throw DavDeviceCalendarKeptChangesUnavailable("confirmation_unproven")
    }
    val frames = request.snapshot.localFrames.values
        .map(::decodeDavCalendarKeptFrame)
        .associateBy { it.values["_id"] }
    return DavDeviceCalendarInventory.create(
        binding,
        inventory.calendar,
        inventory.events.map { row ->
            val frame = frames[row.id.toString()] ?: return@map row
            DavDeviceCalendarRow.of(row.values + ("sync_data3" to frame.values["sync_data3"]))
        },
        inventory.attendees,
        inventory.reminders,
        inventory.extendedProperties,
    )
}

/**
 * require throws unless the request is on the binding and CONFIRMED.
 */
internal fun davCalendarKeptProvenanceInventory(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    inventory: DavDeviceCalendarInventory,
): DavDeviceCalendarInventory {
    require(binding.calendarKeeps.contains(request) && request.state == DavDeviceOperationState.CONFIRMED)
    val frames = request.snapshot.localFrames.values
        .map(::decodeDavCalendarKeptFrame)
        .associateBy { it.values["_id"] }
    val baselines = binding.mappings
        .filter { it.resourceId == request.snapshot.resourceId }
        .associateBy { it.providerId }
    return DavDeviceCalendarInventory.create(
        binding,
        inventory.calendar,
        inventory.events.map { row ->
            val frame = frames[row.id.toString()]
            // Only rows that still carry this keep's marker are rewritten; others pass through.
            if (frame == null || row["sync_data3"] != davCalendarKeepMarker(request)) return@map row
            // Rows whose identity fields changed after the keep keep the marker, so they are not
            // presented as pre-keep rows.
            val unchanged = (davCalendarNativeIdentityFields - "sync_data3").all { row[it] == frame.values[it] }
            if (!unchanged) return@map row
            val baseline = baselines[row.id.toString()]
                ?.let { DavDeviceCalendarNativeBaseline.decode(it.baselineProjection) }
            // The mapping baseline's sync_data3 takes precedence; the frame's captured value is
            // used when no mapping exists for the row.
            val marker = baseline?.event?.get("sync_data3") ?: frame.values["sync_data3"]
            DavDeviceCalendarRow.of(row.values + ("sync_data3" to marker))
        },
        inventory.attendees,
        inventory.reminders,
        inventory.extendedProperties,
    )
}

/**
 * Throws through require or checkpoint restore when the accepted snapshot cannot be reproduced
 * from the binding. A snapshot without presence metadata, outside a connection review and not an
 * inactive-review proof, is proven by restoring a checkpoint. Otherwise the resource is reviewed
 * and its signature, participants and (unless rows are accepted) frames are compared. When the
 * resource is remotely present, the stored projection's capabilities are also validated.
 */
internal suspend fun proveKeptSource(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    inventory: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments,
    acceptedRows: Boolean,
    acceptedSnapshot: DavDeviceCalendarKeptSnapshot = request.snapshot,
    inactiveReviewProof: Boolean = false,
) {
    // The snapshot is re-stamped with the binding's current generation before any comparison.
    val sourceSnapshot = acceptedSnapshot.copy(generation = binding.generation)
    if (!sourceSnapshot.hasPresenceMetadata &&
        calendarConnectionReview(binding) == null &&
        !inactiveReviewProof
    ) {
        val proofRequest = DavDeviceCalendarKeptRequest(
            request.id,
            sourceSnapshot,
            retainedEchoIds = request.retainedEchoIds,
        )
        // Restores the checkpoint against an active view of the binding.
        val proofBinding = binding.copy(
            phase = DavDevicePhase.ACTIVE,
            inventoryRevision = binding.inventoryRevision.ifEmpty { sourceSnapshot.localRevision },
            calendarKeeps = binding.calendarKeeps.map {
                if (it.id == request.id) proofRequest else it
            },
        )
        val frames = sourceSnapshot.localFrames.values
            .map(::decodeDavCalendarKeptFrame)
            .associateBy { it.values["_id"] }
        // With acceptedRows, framed rows are replaced by their captured values, so the proof runs
        // against the snapshot rather than the current native state.
        val proofEvents = if (!acceptedRows) {
            inventory.events
        } else {
            inventory.events.map { row ->
                frames[row.id.toString()]
                    ?.let { DavDeviceCalendarRow.of(it.values) }
                    ?: row
            }
        }
        val proofInventory = DavDeviceCalendarInventory.create(
            proofBinding,
            inventory.calendar,
            proofEvents,
            inventory.attendees,
            inventory.reminders,
            inventory.extendedProperties,
        )
        DavDeviceCalendarKeptCheckpoint.restore(sourceSnapshot, proofBinding, proofInventory, originals)
        return
    }
    val currentFrames = sourceSnapshot.localFrames.values
        .map(::decodeDavCalendarKeptFrame)
        .associateBy { it.values["_id"] }
    val envelope = DavDeviceCalendarInventory.create(
        binding,
        inventory.calendar,
        if (acceptedRows) inventory.events.map { row ->
            currentFrames[row.id.toString()]?.let { DavDeviceCalendarRow.of(it.values) } ?: row
        } else inventory.events,
        inventory.attendees,
        inventory.reminders,
        inventory.extendedProperties,
    )
    // A confirmed keep's marker is rolled back first, so the review sees the rows as they were
    // before the keep.
    val preimage = if (request.state == DavDeviceOperationState.CONFIRMED) {
        davCalendarKeptProvenanceInventory(binding, request, envelope)
    } else {
        envelope
    }
    val review = reviewDavDeviceCalendarLocalResource(
        binding,
        sourceSnapshot.resourceId,
        preimage,
        originals,
        request.retainedEchoIds.toSet(),
        true,
    )
    require(
        sourceSnapshot.commonSignature == davCalendarKeptMappingSignature(binding, sourceSnapshot.resourceId) &&
            sourceSnapshot.participants == davCalendarKeptParticipants(binding, review),
    )
    // The result is discarded; only a failure to resolve members matters here.
    davCalendarKeptMembers(binding, sourceSnapshot)
    if (!acceptedRows) {
        val actualFrames = captureDavCalendarKeptFrames(
            binding,
            review,
            preimage,
            sourceSnapshot,
            true,
        )
        // Frames captured again from the review must re-encode byte-for-byte to the snapshot's
        // frames.
        require(actualFrames.mapValues { encodeDavCalendarKeptFrame(it.value) } == sourceSnapshot.localFrames)
    }
    val storedReference = loadDavCalendarKeptOriginal(binding, sourceSnapshot, originals)
    // The original is loaded before this check, so it is required even when nothing is present
    // remotely.
    if (!sourceSnapshot.remotePresent) return
    val stored = CalDavResource(sourceSnapshot.resourceId, sourceSnapshot.remoteVersion, storedReference.text)
    val storedProjection = prepareDavDeviceCalendarProjection(
        stored,
        originals,
        storedReference.reference,
        sourceSnapshot.participants,
        sourceSnapshot.schemaVersion,
    )
    validateDavCalendarCapabilities(binding, inventory.calendar, storedProjection)
}

/**
 * require demands all of the following: the request is on the binding and DISPATCHING, the binding
 * is ACTIVE or under connection review, the generation is unchanged, and the request's native
 * version equals the inventory revision it was prepared against.
 */
internal suspend fun prepareDavDeviceCalendarKeepBatch(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    before: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments,
): DavDeviceCalendarKeepBatch {
    binding.validate()
    require(
        binding.calendarKeeps.contains(request) &&
            request.state == DavDeviceOperationState.DISPATCHING &&
            (binding.phase == DavDevicePhase.ACTIVE || calendarConnectionReview(binding) != null) &&
            binding.generation == request.snapshot.generation &&
            request.nativeVersion == before.revision,
    )
    val snapshot = request.snapshot
    val marker = davCalendarKeepMarker(request)
    val changes = prepareDavCalendarKeepMetadataChanges(
        binding,
        request,
        snapshot,
        marker,
        before,
        originals,
    )
    return DavDeviceCalendarKeepBatch(binding, request, before, changes)
}

/**
 * Builds the batch in a fixed order: residue assertions, native row presence, parent closure for a
 * historical master, absence assertions for a deleted resource, then the marker updates. The
 * function throws "observation_changed" when the native rows no longer match the frames.
 */
internal suspend fun prepareDavCalendarKeepMetadataChanges(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    snapshot: DavDeviceCalendarKeptSnapshot,
    marker: String,
    before: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments,
): List<DavCalendarChange> {
    // Decoding every baseline up front makes a corrupt mapping fail before any proof or change is
    // built.
    binding.mappings.filter { it.resourceId == snapshot.resourceId }
        .forEach { DavDeviceCalendarNativeBaseline.decode(it.baselineProjection) }
    proveKeptSource(binding, request, before, originals, acceptedRows = false, acceptedSnapshot = snapshot)
    val frames = snapshot.localFrames
    // Encoded frames keyed by their native event id.
    val framesById = frames.values.associateBy {
        requireNotNull(decodeDavCalendarKeptFrame(it).values["_id"])
    }
    val ids = framesById.keys
    val rows = before.events.filter { it.id.toString() in ids }
    // On the batch path the request is DISPATCHING, so the raw inventory is compared; a CONFIRMED
    // request is compared with its marker rolled back.
    val confirmedSource = if (request.state == DavDeviceOperationState.CONFIRMED) {
        davCalendarKeptProvenanceInventory(binding, request, before)
    } else {
        before
    }
    // The size check catches framed rows that vanished. The re-encode check catches any row edited
    // since the snapshot.
    if (rows.size != frames.size || rows.any {
            framesById[it.id.toString()] !=
                encodeDavCalendarKeptFrame(
                    davCalendarKeptFrame(
                        confirmedSource,
                        confirmedSource.events.single { row -> row.id == it.id },
                    ),
                )
        }
    ) {
        throw DavDeviceCalendarKeptChangesUnavailable("observation_changed")
    }
    val syncIds = frames.keys.associateWith { davCalendarSyncId(binding.id, snapshot.resourceId, it) }
    // Counts the framed rows still linked to the resource through the binding/resource key or a
    // member sync id.
    val present = rows.count { row ->
        row["sync_data1"] == binding.id && row["sync_data2"] == davCalendarResourceKey(snapshot.resourceId) ||
            row["_sync_id"] in syncIds.values
    }
    val residues = davCalendarBatchAssertions(
        binding,
        snapshot.resourceId,
        before,
        rows,
        syncIds,
        present,
    )
    // Native ids cover the framed rows plus every resolved member's provider id.
    val nativeIds = ids + davCalendarKeptMembers(binding, snapshot).values.map { it.providerId }
    val changes = ArrayList<DavCalendarChange>()
    changes += residues
    changes += davCalendarNativeRowPresenceAssertions(before.calendar.id, nativeIds, rows)
    if (snapshot.historicalMaster.isNotEmpty()) {
        val master = requireNotNull(decodeDavCalendarKeptFrame(snapshot.historicalMaster).values["_id"])
        changes += davCalendarParentClosureAssertions(before, listOf(master))
    }
    if (frames.isEmpty()) {
        // Provider ids of mappings whose baseline is a master event, so their former child rows
        // are also asserted absent.
        val parentSources = binding.mappings.filter { it.resourceId == snapshot.resourceId }
            .mapNotNullTo(mutableListOf()) { mapping ->
                val baseline = DavDeviceCalendarNativeBaseline.decode(mapping.baselineProjection).event
                mapping.providerId.takeIf { baseline["original_id"].isNullOrEmpty() }
            }.distinct()
        changes += davCalendarAbsentNativeResourceAssertions(
            before.calendar.id,
            nativeIds + parentSources,
        )
    }
    // Each update is scoped by calendar id and must hit exactly one row, so a row deleted or moved
    // before commit fails the batch.
    rows.forEach { row ->
        changes += DavCalendarChange(
            DavCalendarTable.EVENTS,
            DavCalendarChangeKind.UPDATE,
            "_id=? AND calendar_id=?",
            listOf(row.id.toString(), before.calendar.id.toString()),
            mapOf("dirty" to "0", "sync_data3" to marker),
            expectedCount = 1,
        )
    }
    // Runs as the last step, after every change has been added.
    checkDavCalendarBatchSize(changes)
    return changes
}

/**
 * Ids are de-duplicated, sorted and split into chunks of 400, with four zero-count assertions per
 * chunk. For example, 900 ids give chunks of 400, 400 and 100, so 12 changes; an empty collection
 * gives none. Child tables are matched by event_id only, without the calendar filter.
 */
internal fun davCalendarAbsentNativeResourceAssertions(
    calendarId: Long,
    ids: Collection<String>,
): List<DavCalendarChange> {
    val changes = mutableListOf<DavCalendarChange>()
    ids.distinct().sorted().chunked(400).forEach { chunk ->
        val placeholders = chunk.joinToString(",") { "?" }
        changes += DavCalendarChange(
            DavCalendarTable.EVENTS,
            DavCalendarChangeKind.ASSERT,
            "calendar_id=? AND original_id IN ($placeholders)",
            listOf(calendarId.toString()) + chunk,
            expectedCount = 0,
        )
        for (table in listOf(
            DavCalendarTable.ATTENDEES,
            DavCalendarTable.REMINDERS,
            DavCalendarTable.PROPERTIES,
        )) {
            changes += DavCalendarChange(
                table,
                DavCalendarChangeKind.ASSERT,
                "event_id IN ($placeholders)",
                chunk,
                expectedCount = 0,
            )
        }
    }
    return changes
}

/**
 * Combines original-document storage backed by platformSecureTextStorage() with the default native
 * calendar transactions.
 */
internal fun defaultDavDeviceCalendarKeepWriter(): DavDeviceCalendarKeepWriter =
    DavDeviceCalendarKeepWriterAdapter(
        CalendarOriginalDocuments(platformSecureTextStorage()),
        defaultDavDeviceCalendarNativeTransactions(),
    )
