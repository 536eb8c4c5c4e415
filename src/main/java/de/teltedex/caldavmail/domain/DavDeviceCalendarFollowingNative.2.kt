/*
 * Plans, checks, observes and accepts the native calendar-provider row rewrites that split a
 * recurring event into an old resource and a new resource. prepareDavCalendarFollowingNative
 * decodes the operation payload and builds canonical mappings for both sides, or hands the old
 * side to a kept-request plan. It records an encoded before frame and an applied frame per event
 * id, including late child rows of the new head. davCalendarFollowingNativeChanges turns that
 * stored step into assertions and updates through followingNativeRowChanges, and
 * observeDavCalendarFollowingNative checks a later inventory against it. followingAcceptedBinding
 * and davCalendarFollowingNativeCompletion build and verify the resulting binding, while the two
 * budget checks run the same planning early to test batch size.
 */
package de.teltedex.caldavmail.domain

/**
 * Builds one assertion list from the calendar row, the event rows whose id is among the sent old
 * and new rows, and every attendee, reminder and extended-property row whose event_id points at
 * one of those events, then lets checkDavCalendarBatchSize reject the list if it is too large.
 */
internal fun checkDavCalendarFollowingAssertionBudget(
    graph: DavCalendarFollowingSplitGraph,
    inventory: DavDeviceCalendarInventory
) {
    // Ids are collected as strings because child rows expose event_id through get, which is
    // compared against these strings below.
    val sentIds = (graph.oldRows.values + graph.newRows.values)
        .mapTo(HashSet<String>()) { it.id.toString() }
    val assertions = davCalendarRowAssertions(
        DavCalendarTable.CALENDARS,
        listOf(inventory.calendar)
    ).toMutableList()
    assertions += davCalendarRowAssertions(
        DavCalendarTable.EVENTS,
        inventory.events.filter { it.id.toString() in sentIds }
    )
    for ((table, rows) in listOf(
        DavCalendarTable.ATTENDEES to inventory.attendees,
        DavCalendarTable.REMINDERS to inventory.reminders,
        DavCalendarTable.PROPERTIES to inventory.extendedProperties
    )) {
        assertions += davCalendarRowAssertions(
            table,
            rows.filter { it.get("event_id") in sentIds }
        )
    }
    checkDavCalendarBatchSize(assertions)
}

/** Checks that the native change batch this split would produce stays within the batch size limit. */
internal suspend fun checkDavCalendarFollowingNativeBudget(
    binding: DavDeviceBinding,
    proposal: DavCalendarFollowingOriginals,
    oldReference: CalendarOriginalReference,
    newReference: CalendarOriginalReference,
    newResourceId: String,
    marker: String,
    keepRequestId: String,
    inventory: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments
) {
    // Builds a projection for one side from the stored original document behind reference, using
    // the proposal's participants both for the projection and for projecting the document.
    suspend fun projected(
        resource: String,
        reference: CalendarOriginalReference
    ): DavDeviceCalendarProjection = DavDeviceCalendarProjection(
        resource,
        "",
        reference,
        proposal.participants,
        projectDavDeviceCalendarDocument(
            originals.load(reference),
            proposal.participants
        )
    )
    val oldProjection = projected(proposal.resourceId, oldReference)
    val newProjection = projected(newResourceId, newReference)
    // Sent frames are decoded and keyed by event id string so that planFrames can look up the sent
    // frame for each canonical frame by id.
    val oldSent = proposal.graph.oldFrames.values
        .map(DavDeviceCalendarNativeBaseline::decode)
        .associateBy { it.event.id.toString() }
    val newSent = proposal.graph.newFrames.values
        .map(DavDeviceCalendarNativeBaseline::decode)
        .associateBy { it.event.id.toString() }
    // The master is the only sent row without an original_id; single throws if the old side has no
    // master or more than one.
    val oldMaster = oldSent.values.single { it.event["original_id"].isNullOrEmpty() }
        .event
    // Both maps are keyed by event id and keep insertion order, so changes built from them later
    // follow the order in which frames were planned.
    val before = LinkedHashMap<String, String>()
    val applied = LinkedHashMap<String, String>()
    // For each canonical frame, finds the matching inventory row, which must exist exactly once.
    // It then computes the claimed event values and records the row's current frame as before. The
    // applied frame is the same frame with only the event values replaced, so attendees, reminders
    // and properties are carried over unchanged.
    fun planFrames(
        projection: DavDeviceCalendarProjection,
        sent: Map<String, DavDeviceCalendarNativeBaseline>,
        alias: String? = null
    ) {
        val locals = followingCanonicalFrames(
            binding,
            marker,
            projection,
            sent.values.toList(),
            inventory.calendar,
            alias
        )
        for ((_, desired) in locals) {
            val eventId = desired.event.id.toString()
            val current = inventory.events.single { it.id == desired.event.id }
            // The same five bookkeeping columns are left out here, in
            // prepareDavCalendarFollowingNative and in followingNativeRowChanges, so the budget
            // estimate counts the same fields as the real plan.
            val fields = desired.event.values.keys - setOf(
                "_id",
                "calendar_id",
                "hasAlarm",
                "selfAttendeeStatus",
                "lastSynced"
            )
            // Passes the current row, then the sent frame, then the canonical frame, in the same
            // order prepareDavCalendarFollowingNative uses.
            val values = davCalendarCanonicalClaimValues(
                current,
                sent.getValue(eventId),
                desired,
                fields,
                inventory
            )
            val existingFrame = davCalendarKeptFrame(inventory, current)
            before[eventId] = encodeDavCalendarKeptFrame(existingFrame)
            applied[eventId] = encodeDavCalendarKeptFrame(
                DavDeviceCalendarKeptFrame(
                    values,
                    existingFrame.attendees,
                    existingFrame.reminders,
                    existingFrame.properties
                )
            )
        }
    }
    // The new side is matched with the old master's uid2445 as alias, so new-resource rows that
    // still carry the old UID can be matched.
    planFrames(newProjection, newSent, oldMaster["uid2445"])
    val keptStep: DavCalendarKeptNativePlan?
    if (keepRequestId.isEmpty()) {
        planFrames(oldProjection, oldSent)
        keptStep = null
    } else {
        // A keep request requires the proposal to carry a kept transfer, and the request must
        // exist exactly once on the binding; otherwise this throws.
        val transfer = requireNotNull(proposal.keptTransfer)
        val keepRequest = binding.calendarKeeps.single { it.id == keepRequestId }
        keptStep = planKeptNativeFrames(
            binding,
            keepRequest,
            marker,
            transfer.nativeBefore,
            transfer.nativeTargets,
            inventory,
            transfer.nativeCreates,
            oldProjection
        )
    }
    // All sent ids count as owned rows, and the sent rows without original_id are the heads whose
    // children are also owned.
    val projectedIds = (oldSent.keys + newSent.keys)
    val updateHeadIds = (oldSent.values + newSent.values)
        .filter { it.event["original_id"].isNullOrEmpty() }
        .mapTo(HashSet<String>()) { it.event.id.toString() }
    // proposal.resourceId is inserted first on purpose, because followingNativeRowChanges attaches
    // the owned-row assertions only to the first resource key.
    val resources = linkedMapOf(
        proposal.resourceId to if (keptStep == null)
            oldProjection.events.mapTo(HashSet()) { it.entityKey }
        else emptySet(),
        newResourceId to newProjection.events.mapTo(HashSet()) { it.entityKey }
    )
    val retainedAliases = keptStep?.retired ?: emptyMap()
    // The returned change list is discarded. The call is made for the checkDavCalendarBatchSize
    // check at its end, which runs after the kept mutations have been appended.
    followingNativeRowChanges(
        binding,
        resources,
        inventory,
        projectedIds,
        updateHeadIds,
        before,
        applied,
        emptySet(),
        retainedAliases
    ) { changes ->
        keptStep?.let {
            appendDavCalendarKeptNativeMutations(
                changes,
                it.before,
                it.applied,
                it.removes,
                it.retired,
                it.creates,
                inventory
            )
        }
    }
}

/**
 * Selects the new or old side by fresh, taking the result reference, resource id and version from
 * that side. requireNotNull throws when that side has no stored result. The projection is then
 * prepared from the loaded document text and the intent's participants.
 */
private suspend fun followingProjection(
    payload: DavCalendarFollowingPayload,
    fresh: Boolean,
    originals: CalendarOriginalDocuments
): DavDeviceCalendarProjection {
    val reference = requireNotNull(
        if (fresh) payload.newResult else payload.oldResult
    )
    val intent = payload.intent
    val resourceId = if (fresh) intent.newResourceId else intent.resourceId
    val version = if (fresh) payload.newVersion else payload.oldVersion
    val document = originals.load(reference)
    val resource = CalDavResource(
        resourceId,
        version,
        document.text
    )
    return prepareDavDeviceCalendarProjection(
        resource,
        originals,
        reference,
        payload.intent.participants
    )
}

/**
 * Matches the sent rows to the projection's components and validates the calendar capabilities to
 * get an owner. Each desired component is then rebuilt as a frame keyed by its entityKey, keeping
 * the matched row's attendees, reminders and properties.
 */
private fun followingCanonicalFrames(
    binding: DavDeviceBinding,
    operationId: String,
    projection: DavDeviceCalendarProjection,
    sent: List<DavDeviceCalendarNativeBaseline>,
    calendar: DavDeviceCalendarRow,
    nativeUidAlias: String? = null
): Map<String, DavDeviceCalendarNativeBaseline> {
    val captured = davCalendarMatchComponentRows(
        binding,
        sent,
        projection.events,
        calendar,
        nativeUidAlias
    )
    val capabilities = validateDavCalendarCapabilities(binding, calendar, projection)
    val owner = capabilities.owner(binding)
    // The master is the only component without originalStart; getValue throws if no sent row was
    // matched to it.
    val masterId = captured.getValue(
        projection.events.single { it.originalStart == null }.entityKey
    ).event.id.toString()
    return projection.events.associate { desired ->
        val local = captured.getValue(desired.entityKey)
        // Later maps win in Kotlin map addition, so write values override the local values and the
        // four fixed columns override both. A master gets original_id null, an exception gets the
        // master's event id, and every frame gets lastSynced "0".
        desired.entityKey to DavDeviceCalendarNativeBaseline.of(
            DavDeviceCalendarRow.of(
                local.event.values +
                    davCalendarWriteValues(
                        binding,
                        operationId,
                        projection,
                        desired,
                        owner
                    ) +
                    mapOf(
                        "original_id" to desired.originalStart?.let { masterId },
                        "lastSynced" to "0",
                        "hasAlarm" to desired.values["hasAlarm"],
                        "selfAttendeeStatus" to desired.values["selfAttendeeStatus"]
                    )
            ),
            local.attendees,
            local.reminders,
            local.properties
        )
    }
}

/**
 * Wraps each canonical frame in a mapping for the projection's resource, storing the encoded frame
 * as the baseline that later observation compares provider rows against.
 */
private fun followingCanonicalMappings(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
    projection: DavDeviceCalendarProjection,
    sent: List<DavDeviceCalendarNativeBaseline>,
    calendar: DavDeviceCalendarRow,
    nativeUidAlias: String? = null
): List<DavDeviceMapping> {
    return followingCanonicalFrames(
        binding,
        operation.id,
        projection,
        sent,
        calendar,
        nativeUidAlias
    ).map { (entityKey, desired) ->
        DavDeviceMapping(
            entityKey,
            projection.resourceId,
            desired.event.id.toString(),
            projection.remoteVersion,
            desired.providerVersion,
            desired.encode(),
            projection.original
        )
    }
}

/** Plans the native row rewrites for both split resources, including late child rows of the heads. */
internal suspend fun prepareDavCalendarFollowingNative(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    inventory: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments
): DavCalendarFollowingNativeStep {
    // The operation must belong to this binding, be dispatching and pass the pending check, or
    // planning stops with an exception.
    require(
        op in binding.operations &&
            op.state == DavDeviceOperationState.DISPATCHING &&
            davCalendarFollowingPendingValid(binding, op)
    )
    val payload = DavCalendarFollowingPayload.decode(op.payloadReference)
    val intent = payload.intent
    require(
        payload.phase == DavCalendarFollowingPhase.UPDATED ||
            payload.phase == DavCalendarFollowingPhase.CLAIM_REJECTED
    )
    // The calendar row must encode exactly as it did when the intent was formed; a changed
    // calendar aborts planning.
    require(inventory.calendar.encode() == intent.calendarSignature)
    val oldSent = intent.oldFrames.mapValues {
        DavDeviceCalendarNativeBaseline.decode(it.value)
    }
    val newSent = intent.newFrames.mapValues {
        DavDeviceCalendarNativeBaseline.decode(it.value)
    }
    // Each side must have exactly one master row among its sent frames.
    val oldMaster = oldSent.values.single { it.event["original_id"].isNullOrEmpty() }
        .event
    val newMaster = newSent.values.single { it.event["original_id"].isNullOrEmpty() }
        .event
    val newProjection = followingProjection(payload, true, originals)
    val mappings = followingCanonicalMappings(
        binding,
        op,
        newProjection,
        newSent.values.toList(),
        inventory.calendar,
        oldMaster["uid2445"]
    ).toMutableList()
    // Each new mapping is paired with its sent frame; getValue throws if a mapping's provider id
    // is not one of the new sent rows.
    val desiredByEvent = mappings.associate {
        it.providerId to newSent.getValue(it.providerId)
    }.toMutableMap()
    val keepRequest = intent.keepRequestId.takeIf { it.isNotEmpty() }?.let { id ->
        binding.calendarKeeps.single { it.id == id }
    }
    val keptStep = if (keepRequest != null) {
        // With a keep request, the old resource is handled by prepareKeptNativeFrames and its
        // mappings are not added here, so only new-side mappings receive claim frames in the loop
        // below.
        prepareKeptNativeFrames(
            binding,
            keepRequest,
            op.id,
            intent.keepVersion,
            intent.keptBefore,
            intent.keptTargets,
            checkNotNull(payload.oldResult),
            payload.oldVersion,
            inventory,
            false,
            2,
            intent.keptCreates,
            followingProjection(payload, false, originals)
        )
    } else {
        val oldProjection = followingProjection(payload, false, originals)
        val oldMappings = followingCanonicalMappings(
            binding,
            op,
            oldProjection,
            oldSent.values.toList(),
            inventory.calendar
        )
        mappings += oldMappings
        oldMappings.forEach {
            // Each old mapping must correspond to exactly one sent old row by id.
            desiredByEvent[it.providerId] = oldSent.values.single { sent ->
                sent.event.id.toString() == it.providerId
            }
        }
        null
    }
    val rewrittenIds = (oldSent.values + newSent.values)
        .mapTo(HashSet<String>()) { it.event.id.toString() }
    // Rows retired by the kept step also count as projected, so the late-row scan below does not
    // treat them as late children; the `!!` throws if a retired frame has no _id.
    val retiredKeptIds = (keptStep?.retired ?: emptyMap()).values.map {
        decodeDavCalendarKeptFrame(it).values.getValue("_id")!!
    }
    val projectedIds = rewrittenIds + retiredKeptIds
    val parentHeadIds = setOf(oldMaster.id.toString(), newMaster.id.toString())
    val before = mutableMapOf<String, String>()
    val applied = mutableMapOf<String, String>()
    // Mappings whose provider row is no longer in the inventory are skipped here and end up in
    // voids.
    for (mapping in mappings) {
        val current = inventory.events.singleOrNull {
            it.id.toString() == mapping.providerId
        } ?: continue
        val baseline = DavDeviceCalendarNativeBaseline.decode(
            mapping.baselineProjection
        )
        val desired = desiredByEvent.getValue(mapping.providerId)
        val identityFields = baseline.event.values.keys - setOf(
            "_id",
            "calendar_id",
            "hasAlarm",
            "selfAttendeeStatus",
            "lastSynced"
        )
        val values = davCalendarCanonicalClaimValues(
            current,
            desired,
            baseline,
            identityFields,
            inventory
        )
        val existingFrame = davCalendarKeptFrame(inventory, current)
        before[mapping.providerId] = encodeDavCalendarKeptFrame(existingFrame)
        applied[mapping.providerId] = encodeDavCalendarKeptFrame(
            DavDeviceCalendarKeptFrame(
                values,
                existingFrame.attendees,
                existingFrame.reminders,
                existingFrame.properties
            )
        )
    }
    // Late rows are found through three routes: being a child of either head, being tagged with
    // this binding and one of the two resource keys, or sharing a _sync_id with a sent row.
    val witnessResources = setOf(
        davCalendarResourceKey(intent.resourceId),
        davCalendarResourceKey(intent.newResourceId)
    )
    // Sent rows without a _sync_id are dropped, so a null sync id never matches.
    val callbackSyncIds = (oldSent.values + newSent.values)
        .mapNotNullTo(HashSet()) { it.event["_sync_id"] }
    inventory.events.filter { event ->
        event.id.toString() !in projectedIds &&
            (
                event["original_id"] in parentHeadIds ||
                    (
                        event["sync_data1"] == binding.id &&
                            event["sync_data2"] in witnessResources
                        ) ||
                    event["_sync_id"] in callbackSyncIds
                )
    }.forEach { event ->
        val lateHeadId = event["original_id"] ?: throw
            DavDeviceCalendarOriginalUpdateUnsupported("split_late_head")
        // The late row's parent must be one of the two heads and must still be present in the
        // inventory.
        val parent = inventory.events.singleOrNull {
            it.id.toString() == lateHeadId && lateHeadId in parentHeadIds
        } ?: throw DavDeviceCalendarOriginalUpdateUnsupported("split_late_parent")
        davCalendarNativeOccurrenceKey(parent, event)
        // A late row that is already mapped by the binding is rejected.
        require(binding.mappings.none { it.providerId == event.id.toString() })
        // Late children of the old head are validated but not rewritten; only children of the new
        // head get frames.
        if (lateHeadId != newMaster.id.toString()) return@forEach
        // Late children of the new head are moved to the new UID and re-parented by sync id.
        val masterMapping = mappings.single { it.providerId == lateHeadId }
        val existingFrame = davCalendarKeptFrame(inventory, event)
        // Overrides three values on the child's current frame: uid2445 becomes the new UID,
        // original_sync_id becomes the new master baseline's _sync_id, and dirty is set to "1".
        val values = existingFrame.values + mapOf(
            "uid2445" to intent.newUid,
            "original_sync_id" to DavDeviceCalendarNativeBaseline.decode(
                masterMapping.baselineProjection
            ).event["_sync_id"],
            "dirty" to "1"
        )
        before[event.id.toString()] = encodeDavCalendarKeptFrame(existingFrame)
        applied[event.id.toString()] = encodeDavCalendarKeptFrame(
            DavDeviceCalendarKeptFrame(
                values,
                existingFrame.attendees,
                existingFrame.reminders,
                existingFrame.properties
            )
        )
    }
    // At least one head mapping must have a recorded frame, unless a kept step carries the old
    // side.
    require(
        mappings.any {
            it.providerId in before &&
                DavDeviceCalendarNativeBaseline.decode(it.baselineProjection)
                    .event["original_id"].isNullOrEmpty()
        } || keptStep != null
    )
    // Projected ids with no inventory row are stored as absent, so the later batch can assert that
    // they are still missing.
    val voids = projectedIds.filterTo(HashSet()) { id ->
        inventory.events.none { it.id.toString() == id }
    }
    // Mappings are sorted by entityKey so the stored step has a fixed order.
    return DavCalendarFollowingNativeStep(
        inventory.revision,
        mappings.sortedBy { it.entityKey },
        before,
        applied,
        voids,
        keptStep
    )
}

/** Builds the assertions and row updates for both rewritten resources. */
internal fun davCalendarFollowingNativeChanges(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    inventory: DavDeviceCalendarInventory
): List<DavCalendarChange> {
    // The step may only be applied in the CLAIMING phase, on the same inventory revision it was
    // planned against, and with an unchanged calendar row.
    val payload = DavCalendarFollowingPayload.decode(op.payloadReference)
    val intent = payload.intent
    val stored = checkNotNull(payload.nativeStep)
    require(
        payload.phase == DavCalendarFollowingPhase.CLAIMING &&
            inventory.revision == stored.nativeVersion &&
            inventory.calendar.encode() == intent.calendarSignature
    )
    val sentEvents = (intent.oldFrames.values + intent.newFrames.values).map {
        DavDeviceCalendarNativeBaseline.decode(it)
    }
    val ownedIds = sentEvents.mapTo(HashSet<String>()) { it.event.id.toString() }
    val originalIds = sentEvents
        .filter { it.event["original_id"].isNullOrEmpty() }
        .mapTo(HashSet<String>()) { it.event.id.toString() }
    // The old resource is inserted first so that it receives the owned-row assertions. With a keep
    // request it has no stored mappings, so its component set is empty, just as in the budget
    // check.
    val resourceKeys = linkedMapOf<String, Set<String>>(
        intent.resourceId to stored.mappings.filter {
            it.resourceId == intent.resourceId
        }.mapTo(HashSet()) { it.entityKey },
        intent.newResourceId to stored.mappings.filter {
            it.resourceId == intent.newResourceId
        }.mapTo(HashSet()) { it.entityKey }
    )
    val keptStep = stored.keptStep
    return followingNativeRowChanges(
        binding,
        resourceKeys,
        inventory,
        ownedIds,
        originalIds,
        stored.before,
        stored.applied,
        stored.absent,
        keptStep?.retired ?: emptyMap()
    ) { changes ->
        stored.keptStep?.let {
            appendDavCalendarKeptNativeMutations(changes, it, inventory)
        }
    }
}

/**
 * Collects the owned rows and emits batch assertions per resource followed by row-presence
 * assertions. It then emits one update per applied frame, lets the caller append kept mutations
 * and checks the size of the whole list before returning it.
 */
private fun followingNativeRowChanges(
    binding: DavDeviceBinding,
    resourceKeys: Map<String, Set<String>>,
    inventory: DavDeviceCalendarInventory,
    ownedIds: Set<String>,
    originalIds: Set<String>,
    before: Map<String, String>,
    applied: Map<String, String>,
    absent: Set<String>,
    retired: Map<String, String>,
    appendKeptChanges: (MutableList<DavCalendarChange>) -> Unit
): List<DavCalendarChange> {
    val retiredIds = retired.values.mapTo(HashSet()) {
        decodeDavCalendarKeptFrame(it).values["_id"]
    }
    // A row is owned if it was sent, is a child of a sent head, has a planned frame or is retired
    // by the kept step.
    val ownedRows = inventory.events.filter {
        it.id.toString() in ownedIds ||
            it["original_id"] in originalIds ||
            it.id.toString() in before ||
            it.id.toString() in retiredIds
    }
    val changes = mutableListOf<DavCalendarChange>()
    resourceKeys.forEach { (resourceId, components) ->
        val batchIds = components.associateWith {
            davCalendarSyncId(binding.id, resourceId, it)
        }
        // Counts the owned rows the batch expects for this resource: rows tagged with the binding
        // id and this resource key, plus rows whose _sync_id is one of the sync ids derived for
        // this resource's components.
        val expectedCount = ownedRows.count { event ->
            (
                event["sync_data1"] == binding.id &&
                    event["sync_data2"] == davCalendarResourceKey(resourceId)
                ) || event["_sync_id"] in batchIds.values
        }
        // Owned rows are passed only with the first resource, so they are asserted once rather
        // than once per resource.
        davCalendarBatchAssertions(
            binding,
            resourceId,
            inventory,
            if (resourceId == resourceKeys.keys.first()) ownedRows else emptyList(),
            batchIds,
            expectedCount
        ).also(changes::addAll)
    }
    // Presence is asserted for sent ids, every id with a planned frame and the ids recorded as
    // absent.
    changes += davCalendarNativeRowPresenceAssertions(
        inventory.calendar.id,
        ownedIds + before.keys + absent,
        ownedRows
    )
    applied.forEach { (eventId, encoded) ->
        val initial = decodeDavCalendarKeptFrame(before.getValue(eventId))
        val desired = decodeDavCalendarKeptFrame(encoded)
        // Only columns that differ from the before frame are kept. Example: before {title A, dirty
        // 0} and applied {title A, dirty 1, uid2445 X} give {dirty 1, uid2445 X}. The second test
        // also keeps a null value whose column was missing before, since both cases read as null.
        val fields = desired.values.filter { (column, value) ->
            column !in setOf(
                "_id",
                "calendar_id",
                "hasAlarm",
                "selfAttendeeStatus",
                "lastSynced"
            ) && (
                initial.values[column] != value ||
                    column !in initial.values
                )
        }
        // No update is emitted when nothing changed. Each update is limited to this event id in
        // this calendar and must affect exactly one row.
        if (fields.isNotEmpty()) {
            changes += DavCalendarChange(
                DavCalendarTable.EVENTS,
                DavCalendarChangeKind.UPDATE,
                selection = "_id=? AND calendar_id=?",
                arguments = listOf(eventId, inventory.calendar.id.toString()),
                values = fields,
                expectedCount = 1
            )
        }
    }
    // Kept mutations come after the row updates, and the size check covers all changes together.
    appendKeptChanges(changes)
    checkDavCalendarBatchSize(changes)
    return changes
}

/** Returns the confirmed step when the provider rows match the planned state, otherwise null. */
internal fun observeDavCalendarFollowingNative(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    inventory: DavDeviceCalendarInventory
): DavCalendarFollowingNativeStep? {
    val payload = DavCalendarFollowingPayload.decode(op.payloadReference)
    val stored = payload.nativeStep ?: return null
    if (inventory.calendar.encode() != payload.intent.calendarSignature) return null
    // Stays false until a head row shows the operation id in sync_data3 or a kept step is
    // confirmed; without either, nothing is confirmed.
    var complete = false
    stored.mappings.forEach { mapping ->
        val event = inventory.events.singleOrNull {
            it.id.toString() == mapping.providerId
        } ?: return@forEach
        val sent = DavDeviceCalendarNativeBaseline.decode(
            mapping.baselineProjection
        )
        // Any identity column differing from the baseline, a dirty or deleted flag outside
        // "0"/"1", or lastSynced other than "0" means the rows are not in the planned state.
        if (
            davCalendarNativeIdentityFields.any { field ->
                event[field] != sent.event[field]
            } || event["dirty"] !in setOf("0", "1") ||
            event["deleted"] !in setOf("0", "1") ||
            event["lastSynced"] != "0"
        ) return null
        // A synced row, with dirty "0", must not be deleted and must have exactly the provider
        // version stored in its mapping.
        if (
            event["dirty"] == "0" && (
                event["deleted"] != "0" ||
                    davCalendarEventRevision(inventory, event) !=
                    mapping.providerVersion
                )
        ) {
            return null
        }
        if (
            event["original_id"].isNullOrEmpty() &&
            event["sync_data3"] == op.id
        ) complete = true
    }
    // Late child rows, which are applied but unmapped, must match their planned identity columns
    // and still be dirty.
    stored.applied.filterKeys { eventId ->
        stored.mappings.none { it.providerId == eventId }
    }.forEach { (eventId, encoded) ->
        val event = inventory.events.singleOrNull { it.id.toString() == eventId }
            ?: return@forEach
        val desired = decodeDavCalendarKeptFrame(encoded)
        if (
            davCalendarNativeIdentityFields.any { field ->
                event[field] != desired.values[field]
            } || event["dirty"] != "1"
        ) return null
    }
    val keepRequest = payload.intent.keepRequestId.takeIf { it.isNotEmpty() }?.let { id ->
        binding.calendarKeeps.single { it.id == id }
    }
    // A stored kept step needs its keep request and a successful kept observation, and its
    // insertions must be observable. Failing any of these returns null; passing marks the step
    // confirmed and completes the split.
    val keptStep = stored.keptStep?.let { plan ->
        if (
            keepRequest == null ||
            !observeDavCalendarKeptNativeStep(binding, keepRequest, plan, inventory)
        ) {
            return null
        }
        complete = true
        plan.copy(
            state = DavDeviceOperationState.CONFIRMED,
            created = observeDavCalendarKeptInsertions(
                plan,
                inventory
            ) ?: return null
        )
    }
    if (!complete) return null
    val keptIds = keptStep?.let {
        confirmedDavCalendarKeptReminderIdentities(
            binding,
            it,
            inventory
        )
    } ?: emptyMap()
    // The confirmed version records the inventory revision at which the state was observed.
    return stored.copy(
        keptStep = keptStep,
        confirmedVersion = inventory.revision,
        keptReminderIds = keptIds
    )
}

/** Builds the binding with the confirmed split's mappings and kept request applied. */
internal fun followingAcceptedBinding(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
    payload: DavCalendarFollowingPayload
): DavDeviceBinding {
    val stored = checkNotNull(payload.nativeStep)
    val intent = payload.intent
    // Without a keep request, mappings of both resources are replaced. With one, the old
    // resource's existing mappings are kept and only the new resource's mappings are replaced.
    val replacedResources = if (intent.keepRequestId.isEmpty()) {
        setOf(intent.resourceId, intent.newResourceId)
    } else {
        setOf(intent.newResourceId)
    }
    // Only the matching keep request is updated: its snapshot, versions and reminder ids come from
    // the confirmed kept step, and the operation is added to its completed transfers.
    val keeps = binding.calendarKeeps.map { request ->
        if (request.id == intent.keepRequestId) {
            // A binding with this keep request id requires a stored kept step; otherwise this
            // throws.
            val plan = requireNotNull(stored.keptStep)
            request.copy(
                snapshot = plan.acceptedSnapshot(),
                nativeVersion = plan.nativeVersion,
                confirmedVersion = stored.confirmedVersion,
                completedTransfers = request.completedTransfers + operation.id,
                nativeReminderIds = stored.keptReminderIds
            )
        } else request
    }
    return binding.copy(
        mappings = binding.mappings.filterNot {
            it.resourceId in replacedResources
        } + stored.mappings,
        calendarKeeps = keeps
    )
}

/** Checks that after is exactly before with the single confirmed split applied. */
internal fun davCalendarFollowingNativeCompletion(
    before: DavDeviceBinding,
    after: DavDeviceBinding
): Boolean {
    // Any failed requirement or lookup, including single finding zero or several operations, turns
    // into false.
    return runCatching {
        // Exactly one follow-split push must be dispatching before and confirmed after.
        val operation = before.operations.single {
            it.kind == DavDeviceOperationKind.PUSH_FOLLOWING &&
                it.state == DavDeviceOperationState.DISPATCHING &&
                after.operations.any { current ->
                    current.id == it.id &&
                        current.state == DavDeviceOperationState.CONFIRMED
                }
        }
        val completedOperation = after.operations.single { it.id == operation.id }
        require(
            davCalendarFollowingTransition(before, operation, completedOperation)
        )
        val payload = DavCalendarFollowingPayload.decode(
            completedOperation.payloadReference
        )
        // The completed payload must be CLAIMED and carry a confirmed version.
        require(
            payload.phase == DavCalendarFollowingPhase.CLAIMED &&
                payload.nativeStep!!.confirmedVersion.isNotEmpty()
        )
        // Rebuilds the expected binding from before with the revision raised by one and only this
        // operation replaced; after must equal it exactly, so any other difference fails.
        val accepted = followingAcceptedBinding(
            before,
            operation,
            payload
        ).copy(
            revision = before.revision + 1L,
            operations = before.operations.map {
                if (it.id == operation.id) completedOperation else it
            }
        )
        require(after == accepted)
        true
    }.getOrDefault(false)
}
