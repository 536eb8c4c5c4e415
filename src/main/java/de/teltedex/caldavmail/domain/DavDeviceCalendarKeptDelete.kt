/*
 * Validates kept calendar deletions. It decodes user-originated push or pull delete operations,
 * matches each to a confirmed keep request on the binding, and checks a device calendar inventory
 * to tell whether the kept resource is deleted or unchanged. keptDeletionPair does the validation
 * shared by both request lookups, and keptResourceState backs both inventory checks.
 * davCalendarKeptDeleteCompletion reuses the lookups to accept a before/after binding pair only
 * when exactly one keep request and its dispatching operation were retired. Validation failures in
 * the public entry points come back as null or false through runCatching, not as exceptions.
 */
package de.teltedex.caldavmail.domain

/**
 * Returns the keep request that a user push delete targets, or null when any require, decode or
 * single lookup throws. Besides the shared checks, the payload participants must equal the
 * snapshot's, and the etag identity of the snapshot's remote version must match the operation's
 * expected remote version.
 */
internal fun davCalendarKeptDeleteRequest(
    binding: DavDeviceBinding,
    op: DavDeviceOperation
): DavDeviceCalendarKeptRequest? = runCatching {
    require(op.kind == DavDeviceOperationKind.PUSH_DELETE && op.origin == DavDeviceOperationOrigin.USER_CHANGE)
    val payload = DavDeviceCalendarPushDeletePayload.decode(op.payloadReference)
    val request = keptDeletionPair(
        binding,
        op,
        payload.native,
        payload.keepRequestId,
        payload.keepRequestVersion,
        payload.remoteOriginal
    )
    require(
        request.snapshot.participants == payload.participants &&
            calendarMailEtagIdentity(request.snapshot.remoteVersion) ==
            calendarMailEtagIdentity(op.expectedRemoteVersion)
    )
    request
}.getOrNull()

/**
 * Pull-delete variant: the decoded payload is itself the delete payload, and it has no participant
 * or etag check.
 */
internal fun davCalendarKeptPullDeleteRequest(
    binding: DavDeviceBinding,
    op: DavDeviceOperation
): DavDeviceCalendarKeptRequest? = runCatching {
    require(op.kind == DavDeviceOperationKind.PULL_DELETE && op.origin == DavDeviceOperationOrigin.USER_CHANGE)
    val payload = DavDeviceCalendarDeletePayload.decode(op.payloadReference)
    keptDeletionPair(
        binding,
        op,
        payload,
        payload.keepRequestId,
        payload.keepRequestVersion,
        payload.remoteOriginal
    )
}.getOrNull()

/**
 * Throws on any mismatch; both callers turn the throw into null.
 */
private fun keptDeletionPair(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    payload: DavDeviceCalendarDeletePayload,
    requestId: String,
    requestVersion: String,
    remoteOriginal: CalendarOriginalReference
): DavDeviceCalendarKeptRequest {
    require(
        requestId.isNotEmpty() &&
            payload.source == binding.source &&
            op.entityKey == davCalendarResourceKey(payload.resourceId)
    )
    // single throws when no keep or more than one keep carries this id, so duplicate ids make the
    // request unusable.
    val request = binding.calendarKeeps.single { it.id == requestId }
    // Presence-tracked snapshots are refused here. The keep and its native step, when present,
    // must both be confirmed.
    require(
        !request.snapshot.hasPresenceMetadata &&
            request.state == DavDeviceOperationState.CONFIRMED &&
            request.nativeStep.let { it == null || it.state == DavDeviceOperationState.CONFIRMED } &&
            request.snapshot.resourceId == payload.resourceId &&
            davCalendarKeepPushVersion(request) == requestVersion
    )
    require(remoteOriginal == request.snapshot.remoteOriginal)
    // The operation's generation may not be ahead of the binding's, and it must equal the
    // snapshot's generation.
    require(
        op.generation <= binding.generation &&
            request.snapshot.generation == op.generation &&
            request.snapshot.calendarSignature == payload.calendarSignature
    )
    val mappings = binding.mappings.filter { mapping -> mapping.resourceId == payload.resourceId }
    // List equality depends on order, so the payload must list the same mappings in the binding's
    // order.
    require(mappings == payload.mappings)
    // Throws when the snapshot members no longer resolve.
    davCalendarKeptMembers(binding, request.snapshot)
    return request
}

internal fun davCalendarKeptResourceDeleted(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    inventory: DavDeviceCalendarInventory
): Boolean = keptResourceState(binding, request, inventory, deleted = true)

internal fun davCalendarKeptResourceUnchanged(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    inventory: DavDeviceCalendarInventory
): Boolean = keptResourceState(binding, request, inventory, deleted = false)

/**
 * With deleted=true, the answer is true only when the master replica's live row is gone. With
 * deleted=false, every replica must be intact and unmodified. Any foreign row, malformed flag or
 * drifted field yields false for both.
 */
private fun keptResourceState(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    inventory: DavDeviceCalendarInventory,
    deleted: Boolean
): Boolean {
    val snapshot = request.snapshot
    // Presence-tracked snapshots only support the unchanged check.
    if (snapshot.hasPresenceMetadata) return !deleted && davCalendarKeptResourceSettled(binding, request, inventory)

    // The inventory must belong to this binding and calendar, and the snapshot members must still resolve.
    if (inventory.bindingId != binding.id ||
        inventory.calendar.encode() != snapshot.calendarSignature ||
        runCatching { davCalendarKeptMembers(binding, snapshot) }.isFailure
    ) return false
    val frames = snapshot.localFrames.mapValues { decodeDavCalendarKeptFrame(it.value) }
    // Rows whose id is one of these _id values are the kept replicas themselves and are excluded
    // from the provenance scan.
    val frameIds = frames.values.map { it.values["_id"] }.toSet()
    val current = binding.mappings.filter { it.resourceId == snapshot.resourceId }
    // Entity keys mapped since the snapshot also count, so their sync ids are searched too.
    val currentKeys = frames.keys + current.map { it.entityKey }
    val syncIds = currentKeys.map {
        davCalendarSyncId(binding.id, snapshot.resourceId, it)
    }.toSet()
    // Any other row claiming this resource blocks the decision.
    val provenance = inventory.events.any { row ->
        row.id.toString() !in frameIds && (
            row["_sync_id"] in syncIds ||
                current.any { it.providerId == row.id.toString() } ||
                row["sync_data1"] == binding.id &&
                row["sync_data2"] == davCalendarResourceKey(snapshot.resourceId) ||
                row["original_id"] in frameIds
            )
    }
    if (provenance) return false
    // Collects the entity keys whose frame was live ("0") but whose row is now missing or flagged
    // deleted.
    val deletedReplicas = mutableSetOf<String>()
    for ((entityKey, frame) in frames) {
        // singleOrNull also yields null when two rows share the id, and that case is treated as a
        // missing row.
        val row = inventory.events.singleOrNull { it.id.toString() == frame.values["_id"] }
        if (row == null) {
            if (frame.values["deleted"] == "0") deletedReplicas += entityKey
            continue
        }
        // dirty and deleted must each be exactly "0" or "1", and lastSynced must be "0"; a null
        // value fails.
        if (!davCalendarKeptNativeMarkerMatches(request, entityKey, row) ||
            row["dirty"].let { it != "0" && it != "1" } ||
            row["deleted"].let { it != "0" && it != "1" } ||
            row["lastSynced"] != "0"
        ) return false
        // Identity fields other than sync_data3 must be unchanged.
        val immutable = davCalendarNativeIdentityFields - "sync_data3"
        if (immutable.any { row[it] != frame.values[it] }) return false
        // For example, a frame with deleted "0" and a row with deleted "1" records a deletion. A
        // live row is accepted only when the frame was live and no field changed.
        if (row["deleted"] == "1") {
            if (frame.values["deleted"] == "0") deletedReplicas += entityKey
        } else if (
            frame.values["deleted"] == "1" ||
            davCalendarKeptChangedFields(frame, davCalendarKeptFrame(inventory, row)).isNotEmpty()
        ) return false
    }
    // Exactly one frame with a blank original_id is the master; zero or several masters give
    // false.
    val master = frames.entries.singleOrNull {
        it.value.values["original_id"].isNullOrBlank()
    } ?: return false
    // With a master and one exception both deleted, the deleted check is true and the unchanged
    // check is false.
    return if (deleted) master.key in deletedReplicas else deletedReplicas.isEmpty()
}

/**
 * Accepts the transition only when it retires exactly one keep request through its dispatching
 * delete. Any throw yields false.
 */
internal fun davCalendarKeptDeleteCompletion(
    before: DavDeviceBinding,
    after: DavDeviceBinding
): Boolean = runCatching {
    // Exactly one keep id may be missing from after; the next check ensures the remaining keeps
    // are unchanged and in order.
    val request = before.calendarKeeps.filter { old -> after.calendarKeeps.none { it.id == old.id } }.single()
    require(after.calendarKeeps == before.calendarKeeps.filterNot { it.id == request.id })
    // Exactly one dispatching operation in before must resolve, as a push or a pull delete, to
    // that keep request.
    val operation = before.operations.single { op ->
        op.state == DavDeviceOperationState.DISPATCHING &&
            (davCalendarKeptDeleteRequest(before, op)?.id == request.id ||
                davCalendarKeptPullDeleteRequest(before, op)?.id == request.id)
    }
    val terminal = after.operations.single { it.id == operation.id }
    require(terminal.state == DavDeviceOperationState.CONFIRMED)
    // Push deletes defer to davCalendarPushDeleteTransition; pull deletes may change only their
    // state.
    require(
        if (operation.kind == DavDeviceOperationKind.PUSH_DELETE) {
            davCalendarPushDeleteTransition(before, operation, terminal)
        } else {
            operation.copy(state = terminal.state) == terminal
        }
    )
    val revision = before.revision + 1L
    val mappings = before.mappings.filterNot { it.resourceId == request.snapshot.resourceId }
    val operations = before.operations.map { if (it.id == operation.id) terminal else it }
    // Any other field that differs, such as an extra revision bump or a leftover mapping for the
    // resource, makes the equality fail.
    after == before.copy(
        revision = revision,
        mappings = mappings,
        operations = operations,
        errorKey = "",
        calendarKeeps = after.calendarKeeps
    )
}.getOrDefault(false)

/**
 * True when a confirmed user push or pull delete names this request. A push delete also needs
 * serverGone and a confirmed native state, and an undecodable payload counts as no match.
 */
internal fun davCalendarKeptRequestDeleted(
    binding: DavDeviceBinding,
    requestId: String
): Boolean = requestId.isNotEmpty() && binding.operations.any { op ->
    (op.kind == DavDeviceOperationKind.PUSH_DELETE || op.kind == DavDeviceOperationKind.PULL_DELETE) &&
        op.origin == DavDeviceOperationOrigin.USER_CHANGE && op.state == DavDeviceOperationState.CONFIRMED &&
        runCatching {
            if (op.kind == DavDeviceOperationKind.PULL_DELETE) {
                val payload = DavDeviceCalendarDeletePayload.decode(op.payloadReference)
                payload.source == binding.source &&
                    op.entityKey == davCalendarResourceKey(payload.resourceId) &&
                    payload.keepRequestId == requestId
            } else {
                val payload = DavDeviceCalendarPushDeletePayload.decode(op.payloadReference)
                payload.native.source == binding.source &&
                    op.entityKey == davCalendarResourceKey(payload.native.resourceId) &&
                    payload.keepRequestId == requestId && payload.serverGone &&
                    payload.nativeState == DavDeviceOperationState.CONFIRMED
            }
        }.getOrDefault(false)
}
