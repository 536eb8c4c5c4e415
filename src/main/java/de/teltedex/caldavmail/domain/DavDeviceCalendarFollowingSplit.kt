/*
 * Detects a "this and following" split of a recurring device calendar event and prepares the texts
 * of the two CalDAV resources it yields. observeDavCalendarFollowingSplit compares accepted rows
 * with the live inventory and finds one new head row whose subtree forms a new series, while the
 * old head's rule has changed. observeDavCalendarKeptFollowingSplit does the same for a confirmed
 * keep request. withoutDavCalendarFollowingSubtree removes that new subtree, so the old resource
 * can be planned as an ordinary update. The two prepare functions then build the old resource's
 * updated text and, through prepareDavCalendarFollowingFork, the new resource's text under newUid,
 * and package both with the split graph.
 */
package de.teltedex.caldavmail.domain

/**
 * Prepares both texts of a split for a resource held by a keep request, or returns null when no
 * new head row is seen. The server original and resource default to the request snapshot, and any
 * supplied values must match the snapshot's id, time zone, href and text.
 */
suspend fun prepareDavCalendarKeptFollowingOriginals(
    binding: DavDeviceBinding,
    requestId: String,
    inventory: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments,
    newUid: String,
    revisionEpochMillis: Long? = null,
    server: DavCalendarFollowingServerOriginal? = null,
): DavCalendarFollowingOriginals? {
    // single throws when requestId matches no keep request or matches more than one.
    val request = binding.calendarKeeps.single { it.id == requestId }
    val splitGraph = observeDavCalendarKeptFollowingSplit(binding, request, inventory)
        ?: return null
    // This check runs after observation, so a binding with no split returns null instead of
    // throwing.
    if (binding.phase != DavDevicePhase.ACTIVE ||
        !binding.initialSeedComplete ||
        binding.direction == DavDeviceDirection.DAV_TO_DEVICE
    ) {
        throw DavDeviceCalendarOriginalUpdateUnsupported("split_direction")
    }
    val snapshot = request.snapshot
    val effectiveServerOriginal = server?.original ?: snapshot.remoteOriginal
    require(
        effectiveServerOriginal.id == snapshot.remoteOriginal.id &&
            effectiveServerOriginal.interpretationTimeZone ==
            snapshot.remoteOriginal.interpretationTimeZone
    )
    // The loaded text must equal the resource body checked below, so a server resource with a
    // different body fails that require.
    val effectiveOriginal = originals.load(effectiveServerOriginal)
    val effectiveServerResource = server?.resource ?: CalDavResource(
        snapshot.resourceId,
        snapshot.remoteVersion,
        effectiveOriginal.text,
    )
    require(
        effectiveServerResource.href == snapshot.resourceId &&
            effectiveServerResource.icalendar == effectiveOriginal.text
    )
    // The transfer is planned without the new series, so its outgoing text reflects only the old,
    // changed head and its overrides.
    val oldInventory = withoutDavCalendarFollowingSubtree(
        binding,
        splitGraph,
        inventory,
        request,
    )
    val kept = prepareDavDeviceCalendarKeptTransfer(
        binding,
        requestId,
        oldInventory,
        effectiveServerResource,
        effectiveServerOriginal,
        originals,
        revisionEpochMillis,
    )
    // Re-capture the rows the transfer will touch from the full inventory.
    val oldCaptured = kept.nativeBefore.mapValues { (_, encodedFrame) ->
        val oldId = decodeDavCalendarKeptFrame(encodedFrame).values.getValue("_id")
        // The trimmed inventory may show the old head forced to dirty = "1", so each before-image
        // is rebuilt from the untrimmed row with that _id, which must exist exactly once.
        val row = inventory.events.single { it.id.toString() == oldId }
        encodeDavCalendarKeptFrame(davCalendarKeptFrame(inventory, row))
    }
    // A copy of the planned transfer in which only nativeBefore is replaced.
    val keptRequest = DavDeviceCalendarKeptTransfer(
        kept.requestId,
        kept.requestVersion,
        kept.plan,
        kept.outgoing,
        kept.nativeTargets,
        oldCaptured,
        kept.nativeCreates,
    )
    // A missing common baseline for the old head throws source_reference, and a null original
    // fails checkNotNull.
    val common = davCalendarKeptMembers(binding, snapshot)
        .getValue(splitGraph.oldMasterKey).common
        ?: throw DavDeviceCalendarBaselineUnavailable("source_reference")
    val original = checkNotNull(common.original)
    val kernel = originals.load(original)
    val masterComponent = kernel.components.single { it.recurrenceId.isEmpty() }
    // Frames marked deleted = "1" are dropped, and the rest become baselines with dirty = "0" and
    // empty child lists.
    val remainingFrames = snapshot.localFrames.values
        .map(::decodeDavCalendarKeptFrame)
        .filter { it.values["deleted"] != "1" }
    val remainingBaselines = remainingFrames.map { frame ->
        DavDeviceCalendarNativeBaseline.of(
            DavDeviceCalendarRow.of(frame.values + ("dirty" to "0")),
            emptyList(),
            emptyList(),
            emptyList(),
        )
    }
    // The cut is computed from this document, composed only from the snapshot rows under the
    // master UID, instead of from kernel.
    val restrictedText = composeDavCalendarNativeOriginal(
        remainingBaselines,
        masterComponent.uid,
        kernel.reference.interpretationTimeZone,
    )
    val restrictedKernel = CalendarOriginalDocument(
        kernel.reference,
        restrictedText,
        inspectCalendarOriginal(
            restrictedText,
            kernel.reference.interpretationTimeZone,
        ),
    )
    val restrictedMaster = restrictedKernel.components.single { it.recurrenceId.isEmpty() }
    // For a graph from observeDavCalendarFollowingSplit this entry is the live old head, whose
    // rrule was already required to be non-empty.
    val oldRule = splitGraph.oldRows.getValue(splitGraph.oldMasterKey)["rrule"]!!
    val cut = davCalendarFollowingCut(
        restrictedKernel,
        restrictedMaster,
        oldRule,
    )
    // The fork starts from the full kernel and its master, and compares the new head against the
    // decoded common baseline projection.
    val newText = prepareDavCalendarFollowingFork(
        binding,
        kernel,
        masterComponent,
        newUid,
        splitGraph,
        DavDeviceCalendarNativeBaseline.decode(common.baselineProjection),
        inventory,
        snapshot.participants,
        revisionEpochMillis,
    )
    // The old resource's text is the transfer's outgoing text when there is one, otherwise the
    // unchanged server text; the etag comes from the server resource.
    return DavCalendarFollowingOriginals(
        binding.id,
        binding.generation,
        effectiveServerOriginal,
        effectiveServerResource.etag,
        snapshot.resourceId,
        keptRequest.outgoing?.text ?: effectiveOriginal.text,
        newText,
        newUid,
        snapshot.participants,
        cut,
        splitGraph,
        keptRequest,
        revisionEpochMillis,
    )
}

/**
 * Mapped-resource variant: no keep request may cover resourceId, and the local resource is
 * reviewed first. Returns null when no split is seen, and throws split_unchanged when the trimmed
 * inventory yields no update for the old resource.
 */
suspend fun prepareDavCalendarFollowingOriginals(
    binding: DavDeviceBinding,
    resourceId: String,
    inventory: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments,
    newUid: String,
    revisionEpochMillis: Long? = null,
): DavCalendarFollowingOriginals? {
    require(binding.calendarKeeps.none { it.snapshot.resourceId == resourceId })
    val review = reviewDavDeviceCalendarLocalResource(
        binding,
        resourceId,
        inventory,
        originals,
    )
    // Accepted rows are the review's baseline events, keyed by entity key.
    val splitGraph = observeDavCalendarFollowingSplit(
        binding,
        resourceId,
        review.events.associate { it.mapping.entityKey to it.baseline.event },
        inventory,
    ) ?: return null
    // Checked only after a split was found, so a resource without one still returns null.
    if (!review.directionAllowsPush) {
        throw DavDeviceCalendarOriginalUpdateUnsupported("split_direction")
    }
    val reference = review.original
    val document = originals.load(reference)
    val master = document.components.single { it.recurrenceId.isEmpty() }
    val oldRule = splitGraph.oldRows.getValue(splitGraph.oldMasterKey)["rrule"]!!
    // Here the cut uses the full reviewed document, because there is no snapshot to restrict it
    // to.
    val cut = davCalendarFollowingCut(document, master, oldRule)
    val updateInventory = withoutDavCalendarFollowingSubtree(binding, splitGraph, inventory)
    val oldUpdate = prepareDavDeviceCalendarOriginalUpdate(
        binding,
        resourceId,
        updateInventory,
        originals,
        revisionEpochMillis,
    ) ?: throw DavDeviceCalendarOriginalUpdateUnsupported("split_unchanged")
    // requireNotNull throws when no confirmed source matches the reviewed original and expected
    // version.
    val source = requireNotNull(
        davCalendarConfirmedSource(
            binding,
            resourceId,
            review.original,
            review.expectedRemoteVersion,
        )
    )
    val newText = prepareDavCalendarFollowingFork(
        binding,
        document,
        master,
        newUid,
        splitGraph,
        review.events
            .single { it.mapping.entityKey == splitGraph.oldMasterKey }
            .baseline,
        inventory,
        source.participantAddresses,
        revisionEpochMillis,
    )
    // The null argument is the keep transfer, which a mapped resource does not have.
    return DavCalendarFollowingOriginals(
        binding.id,
        binding.generation,
        review.original,
        review.expectedRemoteVersion,
        resourceId,
        oldUpdate.text,
        newText,
        newUid,
        source.participantAddresses,
        cut,
        splitGraph,
        null,
        revisionEpochMillis,
    )
}

/**
 * Builds the new resource's text in stages, reparsing after each one. It forks the master under
 * newUid, retargets date sets, patches the head, adds missing override components, patches each
 * override, and finally checks the projection against the new rows. Throws split_* codes for
 * extended properties it cannot carry over and for overrides without exactly one matching row.
 */
private fun prepareDavCalendarFollowingFork(
    binding: DavDeviceBinding,
    before: CalendarOriginalDocument,
    master: CalendarOriginalComponent,
    newUid: String,
    graph: DavCalendarFollowingSplitGraph,
    originalMaster: DavDeviceCalendarNativeBaseline,
    inventory: DavDeviceCalendarInventory,
    participants: Set<String>,
    revisionEpochMillis: Long?,
): String {
    fun unsupported(code: String): Nothing =
        throw DavDeviceCalendarOriginalUpdateUnsupported("split_$code")
    // Reminder edit from old to fresh, with the two event ids paired as strings.
    fun reminders(
        old: DavDeviceCalendarNativeBaseline,
        fresh: DavDeviceCalendarNativeBaseline,
    ): DavCalendarReminderEdit =
        prepareDavCalendarReminderEdit(
            old.reminders,
            fresh.reminders,
            old.event.id.toString() to fresh.event.id.toString(),
        )
    // Editable fields, in davCalendarEditableNativeFields order, whose projected value is not
    // equivalent to the value a creation would take from baseline.
    fun fields(
        event: DavDeviceProjectedCalendarEvent,
        baseline: DavDeviceCalendarNativeBaseline,
    ): LinkedHashSet<String> =
        davCalendarEditableNativeFields.filterTo(linkedSetOf()) { field ->
            !davCalendarNativeValueEquivalent(
                field,
                event.values[field],
                davCalendarCreationNativeValue(field, baseline),
            )
        }
    // Drops _id and event_id and sorts the encoded values, so the comparison ignores row identity
    // and order.
    fun opaqueChildren(
        rows: List<DavDeviceCalendarRow>,
    ): List<String> =
        rows.map { row ->
            encodeDavCalendarValues(row.values - setOf("_id", "event_id"))
        }.sorted()

    val context = before.reference.interpretationTimeZone
    // text is replaced by every stage below, and document() always parses its latest value.
    var text = forkDavCalendarFollowingMaster(before, master, newUid)
    // Reparses the current text of the new resource.
    fun document(): CalendarOriginalDocument =
        CalendarOriginalDocument(
            before.reference,
            text.also { originalUtf8(it) },
            inspectCalendarOriginal(text, context),
        )

    val actual = graph.newFrames.values.map { DavDeviceCalendarNativeBaseline.decode(it) }
    // single throws unless exactly one captured frame belongs to the new head.
    val actualMaster = actual.single { it.event.id == graph.newMaster.id }
    // Only the new master may carry extended properties, and they must equal the old master's.
    if (opaqueChildren(originalMaster.properties) != opaqueChildren(actualMaster.properties) ||
        actual.any { it !== actualMaster && it.properties.isNotEmpty() }
    ) {
        unsupported("properties")
    }

    val forkedDocument = document()
    val newMasterText = composeDavCalendarNativeOriginal(
        listOf(actualMaster),
        newUid,
        context,
    )
    // Parseable originalInstanceTime values of the new rows; the head's value is empty, so only
    // overrides contribute.
    val newDates = graph.newRows.values.mapNotNullTo(hashSetOf()) { row ->
        row["originalInstanceTime"]?.toLongOrNull()
    }
    // Date sets in the forked text are retargeted using the new head row, its composed text and
    // these instance times.
    text = retargetDavCalendarOriginalDateSets(
        forkedDocument,
        actualMaster.event,
        newMasterText,
        newDates,
        revisionEpochMillis,
    )

    // Entries that are derived in this projection are remembered, because their reminders are
    // later diffed against the old master.
    val projected = projectDavDeviceCalendarDocument(document(), participants)
        .associateBy { it.entityKey }
    val inheritedPeriods = projected.values
        .filter { it.derived }
        .mapTo(hashSetOf()) { it.entityKey }
    // The head is the single projected entry without originalStart; none or several throws.
    val head = projected.values.single { it.originalStart == null }
    val alarm = reminders(originalMaster, actualMaster)
    val headFields = fields(head, actualMaster)
    // Reminder fields are added only when the reminders changed, so an unchanged head keeps its
    // inherited alarms.
    if (alarm.changes.isNotEmpty()) {
        headFields += davCalendarEditableReminderFields
    }
    // Only the head is patched in this pass; every other entity key gets an empty field set.
    text = patchDavCalendarOriginal(
        document(),
        participants,
        mapOf(head.entityKey to actualMaster.event),
        projected.mapValues { (key, _) ->
            if (key == head.entityKey) headFields else emptySet<String>()
        },
        revisionEpochMillis,
        if (alarm.changes.isEmpty()) {
            emptyMap()
        } else {
            mapOf(head.entityKey to alarm)
        },
    )

    // Every overridden occurrence of the new series must exist as its own component.
    val generated = composeDavCalendarNativeOriginal(actual, newUid, context)
    // wanted projects a text composed only from the new rows, so its overrides are the ones the
    // device rows define.
    val wanted = projectDavDeviceCalendarDocument(
        CalendarOriginalDocument(
            before.reference,
            generated,
            inspectCalendarOriginal(generated, context),
        ),
        participants,
    )
    // The document is projected again on each pass because each materialization changes text;
    // children already present are skipped.
    for (child in wanted.filter { it.originalStart != null }) {
        val present = projectDavDeviceCalendarDocument(document(), participants)
            .associateBy { it.entityKey }
        if (child.entityKey !in present) {
            val current = document()
            // The override is materialized from the current master component, which is found again
            // after earlier passes.
            text = materializeDavCalendarFollowingOccurrence(
                text,
                current.components.single { it.recurrenceId.isEmpty() },
                davCalendarOriginalOccurrenceId(child),
                context,
                revisionEpochMillis,
            )
        }
    }

    val projectedAfter = projectDavDeviceCalendarDocument(document(), participants)
        .associateBy { it.entityKey }
    val rows = LinkedHashMap<String, DavDeviceCalendarRow>()
    val changes = projectedAfter.mapValues { emptySet<String>() }.toMutableMap()
    val alarms = LinkedHashMap<String, DavCalendarReminderEdit>()
    // Each override must match exactly one new row by originalInstanceTime; otherwise
    // split_target_membership is thrown.
    for ((key, event) in projectedAfter.filterValues { it.originalStart != null }) {
        val baseline = actual.singleOrNull {
            it.event["originalInstanceTime"]?.toLongOrNull() == event.originalStart
        } ?: unsupported("target_membership")
        rows[key] = baseline.event
        // Overrides that were derived before materialization are diffed against the old master's
        // reminders, the rest against the new head's.
        val edit = reminders(
            if (key in inheritedPeriods) originalMaster else actualMaster,
            baseline,
        )
        changes[key] = fields(event, baseline) +
            (if (edit.changes.isEmpty()) emptySet<String>() else davCalendarEditableReminderFields)
        if (edit.changes.isNotEmpty()) {
            alarms[key] = edit
        }
    }
    // This pass patches only overrides; the head, already patched, has an empty change set and no
    // row.
    text = patchDavCalendarOriginal(
        document(),
        participants,
        rows,
        changes,
        revisionEpochMillis,
        alarms,
    )
    // Compares the final projection with the new rows, using the calendar and the old master's
    // UID; its return value is not used.
    davCalendarMatchComponentRows(
        binding,
        actual,
        projectDavDeviceCalendarDocument(document(), participants),
        inventory.calendar,
        master.uid,
    )
    return text
}

/**
 * Returns the split graph for a confirmed keep request, or null when no new head appears. Accepted
 * rows come from the snapshot frames, with sync_data3 taken from the live row when it still
 * exists. Once a split is found, every member must exist with the keep marker, and the keep must
 * still be accepted against the trimmed inventory.
 */
fun observeDavCalendarKeptFollowingSplit(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    inventory: DavDeviceCalendarInventory,
): DavCalendarFollowingSplitGraph? {
    binding.validate()
    request.validate(binding)
    // The request must belong to the binding, be confirmed, have no native step being dispatched,
    // and match the calendar signature in its snapshot.
    require(
        request in binding.calendarKeeps &&
            request.state == DavDeviceOperationState.CONFIRMED &&
            request.nativeStep?.state != DavDeviceOperationState.DISPATCHING &&
            inventory.calendar.encode() == request.snapshot.calendarSignature
    )
    val membersByKey = davCalendarKeptMembers(binding, request.snapshot)
    val freshEvents = LinkedHashMap<String, DavDeviceCalendarRow>()
    for ((entityKey, encodedFrame) in request.snapshot.localFrames) {
        val frame = decodeDavCalendarKeptFrame(encodedFrame)
        // When the live row is missing, the frame values are used unchanged.
        val current = inventory.events.singleOrNull {
            it.id.toString() == membersByKey.getValue(entityKey).providerId
        }
        freshEvents[entityKey] = DavDeviceCalendarRow.of(
            frame.values + (
                if (current == null) emptyMap()
                else mapOf("sync_data3" to current["sync_data3"])
            ),
        )
    }
    val graph = observeDavCalendarFollowingSplit(
        binding,
        request.snapshot.resourceId,
        freshEvents,
        inventory,
    ) ?: return null
    // Unlike the loop above, single here throws when a member row is gone; this only runs after a
    // graph was found.
    for (entityKey in freshEvents.keys) {
        val current = inventory.events.single {
            it.id.toString() == membersByKey.getValue(entityKey).providerId
        }
        if (!davCalendarKeptNativeMarkerMatches(request, entityKey, current)) {
            throw DavDeviceCalendarOriginalUpdateUnsupported("split_keep_marker")
        }
    }
    // Passing the request lets the trimmed inventory restore and check the accepted rule of a
    // clean head.
    val updateInventory = withoutDavCalendarFollowingSubtree(
        binding,
        graph,
        inventory,
        request,
    )
    val acceptance = observeDavDeviceCalendarKeep(
        binding,
        request,
        updateInventory,
    )
    // A keep that no longer holds once the new series is removed stops the split.
    if (!acceptance) throw DavDeviceCalendarOriginalUpdateUnsupported("split_keep_acceptance")
    return graph
}

/**
 * Returns a copy of the inventory without the new head and its overrides, together with their
 * attendees, reminders and extended properties. When a keep request is given and the live head has
 * dirty = "0", the head with its accepted rrule restored must first match the accepted frame plus
 * the keep marker; the copy then marks the head dirty = "1".
 */
private fun withoutDavCalendarFollowingSubtree(
    binding: DavDeviceBinding,
    graph: DavCalendarFollowingSplitGraph,
    inventory: DavDeviceCalendarInventory,
    keptFollowingRequest: DavDeviceCalendarKeptRequest? = null,
): DavDeviceCalendarInventory {
    val appendedIds = graph.newFrames.keys
    val acceptedMaster = graph.oldRows.getValue(graph.oldMasterKey)
    var cleanSplitDelta = false
    // A head already at dirty = "1" needs no check and is kept as it is.
    if (keptFollowingRequest != null && acceptedMaster["dirty"] == "0") {
        val accepted = decodeDavCalendarKeptFrame(
            keptFollowingRequest.snapshot.localFrames.getValue(graph.oldMasterKey),
        )
        // With the accepted rule restored, the master must match the accepted frame
        // carrying the keep marker.
        val reset = DavDeviceCalendarRow.of(
            acceptedMaster.values + ("rrule" to accepted.values["rrule"]),
        )
        val expected = DavDeviceCalendarKeptFrame(
            accepted.values + mapOf(
                "dirty" to "0",
                "sync_data3" to davCalendarKeepMarker(keptFollowingRequest),
            ),
            accepted.attendees,
            accepted.reminders,
            accepted.properties,
        )
        if (encodeDavCalendarKeptFrame(davCalendarKeptFrame(inventory, reset)) !=
            encodeDavCalendarKeptFrame(expected)
        ) {
            throw DavDeviceCalendarOriginalUpdateUnsupported("split_keep_acceptance")
        }
        cleanSplitDelta = true
    }
    return DavDeviceCalendarInventory.create(
        binding,
        inventory.calendar,
        inventory.events
            .filterNot { it.id.toString() in appendedIds }
            .map { row ->
                if (cleanSplitDelta && row.id == acceptedMaster.id) {
                    // Marks the old head as locally changed, so the shortened rule is planned as a
                    // local edit.
                    DavDeviceCalendarRow.of(row.values + ("dirty" to "1"))
                } else row
            },
        inventory.attendees.filterNot { it["event_id"] in appendedIds },
        inventory.reminders.filterNot { it["event_id"] in appendedIds },
        inventory.extendedProperties.filterNot {
            it["event_id"] in appendedIds
        },
    )
}

/**
 * Finds one new head for the resource and splits the live rows into old and new trees, or returns
 * null when no candidate head exists. The old head is the one accepted row with an empty
 * original_id, and it must carry this binding, the resource key, the calendar and a _sync_id.
 * Candidate heads are unaccepted rows without original_id or originalInstanceTime that carry the
 * resource key or share the old head's _sync_id.
 */
fun observeDavCalendarFollowingSplit(
    binding: DavDeviceBinding,
    resourceId: String,
    accepted: Map<String, DavDeviceCalendarRow>,
    inventory: DavDeviceCalendarInventory,
): DavCalendarFollowingSplitGraph? {
    fun unsupported(reason: String): Nothing =
        throw DavDeviceCalendarOriginalUpdateUnsupported("split_$reason")
    // A null dirty value is not in the set, so such a row counts as not live.
    fun live(row: DavDeviceCalendarRow): Boolean =
        row["deleted"] == "0" &&
            row["lastSynced"] == "0" &&
            row["dirty"] in setOf("0", "1")

    require(
        binding.source.kind == DavDeviceKind.CALENDAR &&
            inventory.bindingId == binding.id &&
            accepted.isNotEmpty()
    )
    // Keys must be non-blank and no two accepted rows may share an id.
    require(
        accepted.keys.all { it.isNotBlank() } &&
            accepted.values.map { it.id }.toSet().size == accepted.size
    )
    val resourceKey = davCalendarResourceKey(resourceId)
    // With an accepted head and one exception whose original_id is the head's id, only the head
    // matches; two heads, or none, throw split_master.
    val oldEntry = accepted.entries.singleOrNull { (_, row) ->
        row["original_id"].isNullOrEmpty()
    } ?: unsupported("master")
    val oldMaster = oldEntry.value
    require(
        oldMaster["sync_data1"] == binding.id &&
            oldMaster["sync_data2"] == resourceKey &&
            oldMaster["calendar_id"] == inventory.calendar.id.toString() &&
            !oldMaster["_sync_id"].isNullOrEmpty()
    )
    val acceptedIds = accepted.values.mapTo(hashSetOf()) { it.id.toString() }
    val suffixes = inventory.events.filter { row ->
        row.id.toString() !in acceptedIds &&
            row["original_id"].isNullOrEmpty() &&
            row["originalInstanceTime"].isNullOrEmpty() &&
            (
                row["sync_data1"] == binding.id && row["sync_data2"] == resourceKey ||
                    row["_sync_id"] == oldMaster["_sync_id"]
                )
    }
    if (suffixes.isEmpty()) return null
    val newMaster = suffixes.singleOrNull()
        ?: unsupported("ambiguous_heads")
    val liveMaster = inventory.events.singleOrNull { it.id == oldMaster.id }
        ?: unsupported("old_head_missing")
    // The old series must still exist with a rule that differs from the accepted one.
    if (!live(liveMaster) ||
        !live(newMaster) ||
        oldMaster["rrule"].isNullOrEmpty() ||
        liveMaster["rrule"].isNullOrEmpty() ||
        davCalendarNativeValueEquivalent(
            "rrule",
            oldMaster["rrule"],
            liveMaster["rrule"],
        )
    ) {
        unsupported("not_shortened")
    }
    val ownerMapping = binding.mappings.firstOrNull {
        it.providerId == newMaster.id.toString()
    }
    // A new head that a mapping already claims cannot be treated as an unsynced split.
    if (ownerMapping != null) unsupported("already_owned")
    // The new head must agree with the old head on every identity field except _id.
    if (davCalendarNativeIdentityFields.minus("_id").any {
            newMaster[it] != oldMaster[it]
        }
    ) {
        unsupported("copied_identity")
    }
    val oldRows = linkedMapOf<String, DavDeviceCalendarRow>()
    // Each accepted row must still be live with unchanged identity fields, and every row other
    // than the head must point original_id at the old head.
    for ((acceptedKey, prior) in accepted) {
        val row = inventory.events.singleOrNull {
            it.id == prior.id
        } ?: unsupported("member_missing")
        if (!live(row) ||
            davCalendarNativeIdentityFields.any { row[it] != prior[it] }
        ) {
            unsupported("member_identity")
        }
        if (
            prior !== oldMaster &&
            prior["original_id"] != oldMaster.id.toString()
        ) {
            unsupported("previous_parent")
        }
        // oldRows keeps the accepted keys but holds the live rows.
        oldRows[acceptedKey] = row
    }
    val newRows = linkedMapOf(newMaster.id.toString() to newMaster)
    val ownedIds = setOf(oldMaster.id.toString(), newMaster.id.toString())
    val oldSyncIds = accepted.values.mapNotNullTo(hashSetOf()) {
        it["_sync_id"]?.takeIf(String::isNotEmpty)
    }
    // Other rows belong to the split when they hang off either head, carry the resource key, or
    // share an accepted _sync_id; each must be live and unmapped.
    for (row in inventory.events.filter { it.id.toString() !in acceptedIds }) {
        val relatedToResource = row.id != newMaster.id &&
            (
                row["original_id"] in ownedIds ||
                    row["sync_data1"] == binding.id &&
                    row["sync_data2"] == resourceKey ||
                    row["_sync_id"] in oldSyncIds
                )
        if (!relatedToResource) continue
        if (!live(row) || binding.mappings.any { it.providerId == row.id.toString() }) {
            unsupported("extra_member")
        }
        val ownerId = row["original_id"]
        if (ownerId == oldMaster.id.toString()) {
            // Keys for new exceptions of the old head are built from the live head, so an
            // exception whose key is already present throws.
            val entityKey = davCalendarNativeOccurrenceKey(liveMaster, row)
            if (oldRows.put(entityKey, row) != null) {
                unsupported("duplicate_occurrence")
            }
        } else if (ownerId == newMaster.id.toString()) {
            // The key is computed here only for its effect, and the value is discarded; duplicates
            // are checked below.
            davCalendarNativeOccurrenceKey(newMaster, row)
            newRows[row.id.toString()] = row
        } else {
            // A related row that hangs off neither head cannot be placed in either series.
            unsupported("unowned_member")
        }
    }
    // Occurrence keys of the new overrides must be distinct, for example two rows for the same
    // instance time.
    val newOccurrenceKeys = newRows.values.filter { it.id != newMaster.id }
        .map { davCalendarNativeOccurrenceKey(newMaster, it) }
    if (newOccurrenceKeys.toSet().size != newOccurrenceKeys.size) {
        unsupported("duplicate_occurrence")
    }
    // Old frames are captured by row id and then rekeyed by entity key, while new frames stay
    // keyed by row id.
    val oldFrames = captureDavCalendarCreateFrames(
        inventory,
        oldRows.values.mapTo(hashSetOf()) { it.id.toString() },
    )
    val oldFramesByKey = oldRows.mapValues { (_, row) ->
        oldFrames.getValue(row.id.toString())
    }
    val newFrames = captureDavCalendarCreateFrames(
        inventory,
        newRows.keys,
    )
    // The inventory revision is recorded with the graph.
    return DavCalendarFollowingSplitGraph(
        oldEntry.key,
        oldRows,
        newMaster,
        newRows,
        oldFramesByKey,
        newFrames,
        inventory.revision,
    )
}
