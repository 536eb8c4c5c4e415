/*
 * These functions check and use chains of administration PULL_UPSERT operations on one binding. In
 * each chain, an operation's decoded payload carries a pendingRestore whose previousId names an
 * earlier operation. davCalendarImportRestoreAncestors walks such a chain back to its root, and
 * every other function builds on it. They classify an operation, decide whether it may start,
 * check pending groups per entity, detect supersession between a before and an after binding,
 * decide settlement, and collect the device rows a restore owns. Violations raise
 * IllegalArgumentException through require, and most callers turn any thrown failure into false
 * with runCatching.
 */
package de.teltedex.caldavmail.domain

// Walks the chain of pending restores back to the reconnect import that started it.
fun davCalendarImportRestoreAncestors(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): List<DavDeviceOperation> {
    // Decoding may throw. The require makes an administration PULL_UPSERT with a pendingRestore a
    // precondition for every caller.
    val payload = DavDeviceCalendarWritePayload.decode(operation.payloadReference)
    require(operation.kind == DavDeviceOperationKind.PULL_UPSERT &&
        operation.origin == DavDeviceOperationOrigin.ADMINISTRATION &&
        payload.pendingRestore != null)
    val ancestors = mutableListOf<DavDeviceOperation>()
    var previousId = payload.pendingRestore.previousId
    // If the operation is not in the binding, leafIndex becomes the list size, so any listed
    // operation may be its first predecessor.
    var leafIndex = binding.operations.indexOfFirst { it.id == operation.id }
        .takeIf { it >= 0 } ?: binding.operations.size
    while (true) {
        val previousIndex = binding.operations.indexOfFirst { it.id == previousId }
        // Each predecessor must sit strictly before the current link, so indexes strictly fall and
        // the loop ends. For example, a leaf at 5 may point to index 2, and the next link must
        // then be below 2.
        require(previousIndex in 0 until leafIndex)
        val previous = binding.operations[previousIndex]
        val previousPayload = DavDeviceCalendarWritePayload.decode(previous.payloadReference)
        // A predecessor continues the chain only if it makes the same claim as the leaf: same
        // entity, source, resource, original, participants, schema, review parent and ETag
        // identity, with a generation no newer than the leaf's.
        val sharedClaim = previous.kind == DavDeviceOperationKind.PULL_UPSERT &&
            previous.origin == DavDeviceOperationOrigin.ADMINISTRATION &&
            previous.generation <= operation.generation &&
            previous.entityKey == operation.entityKey &&
            previousPayload.source == payload.source &&
            previousPayload.resourceId == payload.resourceId &&
            previousPayload.original == payload.original &&
            previousPayload.participantAddresses == payload.participantAddresses &&
            previousPayload.schemaVersion == payload.schemaVersion &&
            previousPayload.reviewParentId == payload.reviewParentId &&
            calendarMailEtagIdentity(previous.expectedRemoteVersion) ==
                calendarMailEtagIdentity(operation.expectedRemoteVersion)
        // Breaking here falls through to the final throw, so a chain that stops sharing the claim
        // is rejected rather than cut short.
        if (!sharedClaim) break
        ancestors += previous
        // A predecessor without its own pendingRestore is the root and must be a reconnect import.
        // The list runs from the nearest predecessor to the root, and never contains the leaf.
        previousPayload.pendingRestore ?: run {
            require(davCalendarReconnectImportOperation(binding, previous))
            return ancestors
        }
        previousId = previousPayload.pendingRestore.previousId
        leafIndex = previousIndex
    }
    // Reached only through the break above.
    throw IllegalArgumentException("Failed requirement.")
}

fun davCalendarImportRestoreOperation(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): Boolean = runCatching {
    // A successful walk always holds at least the root, so this is true exactly when the walk
    // succeeds.
    davCalendarImportRestoreAncestors(binding, operation).isNotEmpty()
}.getOrDefault(false)

fun davCalendarImportRestoreCanStart(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): Boolean = runCatching {
    val ancestors = davCalendarImportRestoreAncestors(binding, operation)
    val payload = DavDeviceCalendarWritePayload.decode(operation.payloadReference)
    val selected = binding.source == payload.source &&
        binding.source.kind == DavDeviceKind.CALENDAR &&
        binding.phase in setOf(DavDevicePhase.SWITCHING,
            DavDevicePhase.STOPPING) &&
        operation.generation == binding.generation &&
        ancestors.first().state == DavDeviceOperationState.DISPATCHING &&
        operation.expectedProviderVersion.isNotBlank() &&
        calendarMailEtagIdentity(operation.expectedRemoteVersion) != null &&
        binding.mappings.none { it.resourceId == payload.resourceId } &&
        binding.calendarKeeps.none {
            it.snapshot.resourceId == payload.resourceId
        }
    require(selected)
    // Apart from the leaf and its own chain, no operation on the same entity may be PREPARED or
    // DISPATCHING.
    require(binding.operations.none {
        it.entityKey == operation.entityKey &&
            it.id != operation.id &&
            it.id !in ancestors.mapTo(linkedSetOf(), DavDeviceOperation::id) &&
            it.state in setOf(DavDeviceOperationState.PREPARED,
                DavDeviceOperationState.DISPATCHING)
    })
    true
}.getOrDefault(false)

fun davCalendarImportPendingGroupsValid(
    binding: DavDeviceBinding,
    pending: List<DavDeviceOperation>,
): Boolean = pending.groupBy { it.entityKey }.values.all { group ->
    group.size == 1 || runCatching {
        val leaf = group.last()
        val ancestors = davCalendarImportRestoreAncestors(binding, leaf)
            .mapTo(linkedSetOf(), DavDeviceOperation::id)
        group.dropLast(1).all {
            it.state == DavDeviceOperationState.DISPATCHING &&
                it.id in ancestors
        }
    }.getOrDefault(false)
}

fun davCalendarImportRestoreSupersedes(
    before: DavDeviceBinding,
    after: DavDeviceBinding,
    old: DavDeviceOperation,
): Boolean = runCatching {
    // old must go from DISPATCHING in before to exactly its SUSPENDED copy in after, and single
    // throws unless after holds exactly one entry with its id.
    require(old.state == DavDeviceOperationState.DISPATCHING &&
        after.operations.single { it.id == old.id } ==
            old.copy(state = DavDeviceOperationState.SUSPENDED))
    // Supersession needs a PULL_UPSERT that went from DISPATCHING in before to CONFIRMED in after
    // and whose chain in before includes old.
    after.operations.any { operation ->
        operation.kind == DavDeviceOperationKind.PULL_UPSERT &&
            operation.state == DavDeviceOperationState.CONFIRMED &&
            before.operations.singleOrNull { it.id == operation.id }?.state ==
                DavDeviceOperationState.DISPATCHING &&
            runCatching {
                davCalendarImportRestoreAncestors(before, operation).any { it.id == old.id } &&
                    DavDeviceCalendarWritePayload.decode(operation.payloadReference)
                        .let { payload ->
                            val mappings = after.mappings.filter {
                                it.resourceId == payload.resourceId
                            }
                            // No mapping for the resource means not superseded. Every mapping must
                            // carry the restored original and the ETag identity the restore
                            // expected.
                            mappings.isNotEmpty() && mappings.all {
                                it.original == payload.original &&
                                    calendarMailEtagIdentity(it.remoteVersion) ==
                                        calendarMailEtagIdentity(
                                            operation.expectedRemoteVersion)
                            }
                        }
            }.getOrDefault(false)
    }
}.getOrDefault(false)

fun davCalendarImportRestoreSettled(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): Boolean = when {
    // A restore that itself ended NOT_APPLIED or SUSPENDED counts as settled.
    operation.kind == DavDeviceOperationKind.PULL_UPSERT &&
        operation.origin == DavDeviceOperationOrigin.ADMINISTRATION &&
        operation.state in setOf(DavDeviceOperationState.NOT_APPLIED,
            DavDeviceOperationState.SUSPENDED) &&
        davCalendarImportRestoreOperation(binding, operation) -> true
    // A suspended administration PULL_UPSERT that is not itself a restore is settled once some
    // CONFIRMED restore lists it as an ancestor.
    operation.kind == DavDeviceOperationKind.PULL_UPSERT &&
        operation.origin == DavDeviceOperationOrigin.ADMINISTRATION &&
        operation.state == DavDeviceOperationState.SUSPENDED -> binding.operations.any {
        it.state == DavDeviceOperationState.CONFIRMED &&
            davCalendarImportRestoreOperation(binding, it) &&
            davCalendarImportRestoreAncestors(binding, it).any { ancestor ->
                ancestor.id == operation.id
            }
    }
    else -> false
}

fun davCalendarImportRestoreRows(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
    projection: DavDeviceCalendarProjection,
    inventory: DavDeviceCalendarInventory,
): List<DavDeviceCalendarRow> = run {
    // There is no runCatching here, so any rule broken below throws to the caller.
    val ancestors = davCalendarImportRestoreAncestors(binding, operation)
    val ancestorIds = ancestors.mapTo(hashSetOf(), DavDeviceOperation::id)
    val key = davCalendarResourceKey(projection.resourceId)
    val eventByEntity = projection.events.associateBy { it.entityKey }
    val syncIds = eventByEntity.keys.map {
        davCalendarSyncId(binding.id, projection.resourceId, it)
    }.toSet()
    // && binds tighter than ||, so a row is marked if it carries this binding and resource key, or
    // if its _sync_id matches one expected for a projection event.
    val marked = inventory.events.filter { row ->
        row.get("sync_data1") == binding.id &&
            row.get("sync_data2") == key ||
            row.get("_sync_id") in syncIds
    }
    val calendar = validateDavCalendarCapabilities(binding, inventory.calendar,
        projection)
    val owner = calendar.owner(binding)
    // Duplicate _sync_id values among marked rows are rejected, and a missing id counts as one
    // value.
    require(marked.mapTo(linkedSetOf()) { it.get("_sync_id") }.size ==
        marked.size)
    marked.forEach { row ->
        val event = eventByEntity[row.get("sync_data4")]
            ?: throw IllegalArgumentException("Required value was null.")
        val expected = davCalendarWriteValues(binding,
            row.get("sync_data3") ?: throw IllegalArgumentException("Required value was null."),
            projection, event, owner)
        // Each marked row must be written by a chain member, recorded in sync_data3, and its
        // identity columns must equal the values a write would produce.
        require(row.get("sync_data3") in ancestorIds &&
            listOf("calendar_id", "_sync_id",
                "sync_data1",
                "sync_data2",
                "sync_data4",
                "sync_data5")
                .all { row.get(it) == expected[it] } &&
            row.get("lastSynced") == "0" &&
            row.get("dirty") in setOf("0", "1") &&
            row.get("deleted") in setOf("0", "1"))
        // Rows for recurrence exceptions (originalStart set) need a positive numeric original_id,
        // and other rows need none.
        require(if (event.originalStart == null) {
            row.get("original_id").isNullOrEmpty()
        } else {
            row.get("original_id")?.toLongOrNull()?.let {
                it > 0L
            } == true
        })
    }
    // Device ids of marked root rows, taken as strings so they compare with original_id values.
    val originalIds = marked.filter {
        it.get("original_id").isNullOrEmpty()
    }.mapTo(hashSetOf()) { it.id.toString() }
    // Root ids recorded in the kept frames of every restore in the chain.
    val retainedOriginals = ancestors.flatMap { ancestor ->
        DavDeviceCalendarWritePayload.decode(ancestor.payloadReference)
            .pendingRestore?.before.orEmpty().values
    }.map(::decodeDavCalendarKeptFrame)
        .filter { it.values["original_id"].isNullOrEmpty() }
        .map {
            it.values["_id"] ?: throw IllegalArgumentException("Required value was null.")
        }
    // Parents are every original_id seen, the marked roots, and the roots saved in kept frames.
    val parents = marked.mapNotNull {
        it.get("original_id")
    }.toSet() + originalIds + retainedOriginals
    // Every parent that still exists on the device has to be one of the marked roots.
    require(inventory.events.none {
        it.id.toString() in parents && it.id.toString() !in originalIds
    })
    // Unmarked rows whose original_id names a parent are exceptions made on the device, and they
    // must be unmarked native creations with the same flag ranges.
    val additional = inventory.events.filter { it !in marked &&
        it.get("original_id") in parents }
    require(additional.all {
        davCalendarNativeCreationUnmarked(it) &&
            it.get("lastSynced") == "0" &&
            it.get("dirty") in setOf("0", "1") &&
            it.get("deleted") in setOf("0", "1")
    })
    // The marked rows come first, followed by the device-made exceptions.
    marked + additional
}
