package de.teltedex.caldavmail.domain

/**
 * Any failed require or decode turns into false rather than an exception.
 */
fun davCalendarFollowingPendingValid(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
): Boolean = runCatching {
    require(op.kind == DavDeviceOperationKind.PUSH_FOLLOWING &&
        op.origin == DavDeviceOperationOrigin.USER_CHANGE)
    val payload = DavCalendarFollowingPayload.decode(op.payloadReference)
    val intent = payload.intent
    // A kept step recorded in the payload must belong to this operation.
    payload.nativeStep?.keptStep?.let { require(it.stepId == op.id) }
    require(intent.source == binding.source)
    require(op.entityKey == davCalendarResourceKey(intent.resourceId))
    require(op.expectedProviderVersion == intent.inventoryVersion)
    require(calendarMailEtagIdentity(op.expectedRemoteVersion) != null)
    val sameResource = binding.mappings.filter { it.resourceId == intent.resourceId }
        .sortedBy { it.entityKey }
    // Both lists are sorted by entityKey so that only their contents are compared, not their
    // order.
    require(sameResource == intent.mappings.sortedBy { it.entityKey })
    // The new resource id and new frames must not already be mapped in the binding.
    require(!binding.mappings.any {
        it.resourceId == intent.newResourceId || it.providerId in intent.newFrames
    })
    if (intent.keepRequestId.isNotEmpty()) {
        // This throws, and so fails, unless exactly one keep has the id.
        val keep = binding.calendarKeeps.single { it.id == intent.keepRequestId }
        require(keep.snapshot.resourceId == intent.resourceId)
        require(davCalendarKeepPushVersion(keep) == intent.keepVersion)
    } else {
        require(binding.calendarKeeps.none { it.snapshot.resourceId == intent.resourceId })
    }
    true
}.getOrDefault(false)

internal fun davCalendarFollowingCanStart(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
): Boolean = runCatching {
    require(binding.phase == DavDevicePhase.ACTIVE &&
        binding.initialSeedComplete && binding.provider != null &&
        binding.direction != DavDeviceDirection.DAV_TO_DEVICE &&
        op.generation == binding.generation && op.state == DavDeviceOperationState.PREPARED &&
        davCalendarFollowingPendingValid(binding, op))
    val payload = DavCalendarFollowingPayload.decode(op.payloadReference)
    require(payload.phase == DavCalendarFollowingPhase.READY)
    val roots = setOf(
        davCalendarResourceKey(payload.intent.resourceId),
        davCalendarResourceKey(payload.intent.newResourceId)
    )
    // No other PREPARED or DISPATCHING operation may target either the old or the new resource.
    require(!davCalendarFollowingBlocksOperation(binding, op) &&
        binding.operations.none {
        it.id != op.id && it.entityKey in roots && it.state in setOf(
            DavDeviceOperationState.PREPARED, DavDeviceOperationState.DISPATCHING
        )
    })
    true
}.getOrDefault(false)

/**
 * Only other pending follows block. Container deletes and calendar configuration are blocked by
 * any of them.
 */
internal fun davCalendarFollowingBlocksOperation(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
): Boolean = binding.operations.filter {
    it.id != op.id && it.kind == DavDeviceOperationKind.PUSH_FOLLOWING &&
        it.state in setOf(DavDeviceOperationState.PREPARED, DavDeviceOperationState.DISPATCHING)
}.any { root ->
    // An undecodable pending follow blocks everything
    val intent = runCatching {
        DavCalendarFollowingPayload.decode(root.payloadReference).intent
    }.getOrNull() ?: return@any true
    when {
        op.kind == DavDeviceOperationKind.DELETE_CONTAINER ||
                op.kind == DavDeviceOperationKind.CONFIGURE_CALENDAR ||
                davCalendarResourceKey(intent.resourceId) == op.entityKey ||
                davCalendarResourceKey(intent.newResourceId) == op.entityKey -> true

        // A create blocks when it touches any native event the follow owns
        op.kind == DavDeviceOperationKind.PUSH_CREATE ->
            (intent.newFrames.keys + intent.oldFrames.values.map {
                DavDeviceCalendarNativeBaseline.decode(it).event.id.toString()
            }).let { ids ->
                val frames = runCatching {
                    DavDeviceCalendarCreatePayload.decode(op.payloadReference).nativeFrames.toMap()
                }.getOrNull() ?: return@let true
                frames.keys.any { it in ids }
            }

        else -> false
    }
}

fun davCalendarFollowingTransition(
    binding: DavDeviceBinding,
    before: DavDeviceOperation,
    after: DavDeviceOperation,
): Boolean = runCatching {
    require(before.kind == DavDeviceOperationKind.PUSH_FOLLOWING &&
        davCalendarFollowingPendingValid(binding, before))
    // Only the payload and the state may differ between before and after.
    require(before.copy(
        payloadReference = after.payloadReference,
        state = after.state,
    ) == after)
    val a = DavCalendarFollowingPayload.decode(before.payloadReference)
    val b = DavCalendarFollowingPayload.decode(after.payloadReference)
    require(a.intent == b.intent)
    // An unchanged READY payload may move between PREPARED and SUSPENDED freely
    if (before != after && !(a == b && a.phase == DavCalendarFollowingPhase.READY &&
            before.state in setOf(
                DavDeviceOperationState.PREPARED, DavDeviceOperationState.SUSPENDED
            ) && after.state in setOf(
                DavDeviceOperationState.PREPARED, DavDeviceOperationState.SUSPENDED
            ))
    ) {
        // Phases move forward only. CLAIM_REJECTED may retry CLAIMING, and COMPENSATING may fall
        // back to UPDATE_REJECTED. REJECTED, COMPENSATED and CLAIMED allow no further phase
        // change.
        require(b.phase in when (a.phase) {
            DavCalendarFollowingPhase.READY -> setOf(DavCalendarFollowingPhase.CREATING)
            DavCalendarFollowingPhase.CREATING -> setOf(
                DavCalendarFollowingPhase.CREATED, DavCalendarFollowingPhase.REJECTED
            )
            DavCalendarFollowingPhase.CREATED -> setOf(
                DavCalendarFollowingPhase.UPDATING,
                DavCalendarFollowingPhase.UPDATED,
                DavCalendarFollowingPhase.UPDATE_REJECTED
            )
            DavCalendarFollowingPhase.UPDATING -> setOf(
                DavCalendarFollowingPhase.UPDATED,
                DavCalendarFollowingPhase.UPDATE_REJECTED
            )
            DavCalendarFollowingPhase.UPDATED,
            DavCalendarFollowingPhase.CLAIM_REJECTED -> setOf(
                DavCalendarFollowingPhase.CLAIMING
            )
            DavCalendarFollowingPhase.UPDATE_REJECTED -> setOf(
                DavCalendarFollowingPhase.COMPENSATING
            )
            DavCalendarFollowingPhase.CLAIMING -> setOf(
                DavCalendarFollowingPhase.CLAIMED,
                DavCalendarFollowingPhase.CLAIM_REJECTED
            )
            DavCalendarFollowingPhase.COMPENSATING -> setOf(
                DavCalendarFollowingPhase.COMPENSATED,
                DavCalendarFollowingPhase.UPDATE_REJECTED
            )
            else -> emptySet()
        })
        // A phase change starts from PREPARED only in READY, and from DISPATCHING otherwise. A
        // SUSPENDED operation must return to PREPARED first.
        require(before.state == if (a.phase == DavCalendarFollowingPhase.READY) {
            DavDeviceOperationState.PREPARED
        } else DavDeviceOperationState.DISPATCHING)
        require(after.state == davCalendarFollowingOperationState(b.phase))
        // Once a result is recorded, it and its version stay fixed in later payloads.
        require(a.newResult == null || (a.newResult == b.newResult &&
            a.newVersion == b.newVersion))
        require(a.oldResult == null || (a.oldResult == b.oldResult &&
            a.oldVersion == b.oldVersion))
        // Once a reason is set, it cannot change.
        require(a.reason.isEmpty() || a.reason == b.reason)
        if (a.phase == DavCalendarFollowingPhase.CLAIMING) {
            val started = requireNotNull(a.nativeStep)
            val result = requireNotNull(b.nativeStep)
            require(if (b.phase == DavCalendarFollowingPhase.CLAIM_REJECTED) {
                // A rejected claim may change only the rejection key of the native step.
                result == started.copy(rejectionKey = result.rejectionKey)
            } else {
                // A successful claim may fill in the confirmed version, kept reminders and the
                // kept step's creation. If the started step had a kept step, the result must have
                // one too, or this throws and the check fails.
                result == started.copy(
                    confirmedVersion = result.confirmedVersion,
                    keptReminderIds = result.keptReminderIds,
                    keptStep = started.keptStep?.copy(
                        state = DavDeviceOperationState.CONFIRMED,
                        created = result.keptStep!!.created,
                    )
                )
            })
        }
    }
    true
}.getOrDefault(false)

/**
 * Terminal rejections map to NOT_APPLIED. Every phase between READY and CLAIMED counts as
 * DISPATCHING.
 */
internal fun davCalendarFollowingOperationState(
    phase: DavCalendarFollowingPhase,
): DavDeviceOperationState = when (phase) {
    DavCalendarFollowingPhase.READY -> DavDeviceOperationState.PREPARED
    DavCalendarFollowingPhase.REJECTED, DavCalendarFollowingPhase.COMPENSATED ->
        DavDeviceOperationState.NOT_APPLIED
    DavCalendarFollowingPhase.CLAIMED -> DavDeviceOperationState.CONFIRMED
    else -> DavDeviceOperationState.DISPATCHING
}

suspend fun saveDavCalendarFollowing(
    bindings: EncryptedDavDeviceBindings,
    device: String,
    id: String,
    old: DavDeviceOperation,
    next: DavCalendarFollowingPayload,
    transform: (DavDeviceBinding) -> DavDeviceBinding = { it },
): DavDeviceOperation {
    // Retry until the binding is replaced without a concurrent change
    while (true) {
        val binding = requireNotNull(bindings.get(id))
        require(binding.source.deviceKey == device)
        // The stored operation must still equal the caller's copy. A concurrent change to it fails
        // here rather than being retried.
        require(binding.operations.single { it.id == old.id } == old)
        val updated = old.copy(
            payloadReference = next.encode(),
            state = davCalendarFollowingOperationState(next.phase),
        )
        // The transition is checked against the binding before transform runs, so transform's
        // changes are not validated here.
        require(davCalendarFollowingTransition(binding, old, updated))
        val changed = transform(binding).copy(
            revision = binding.revision + 1,
            operations = binding.operations.map { if (it.id == old.id) updated else it },
        )
        try {
            // A DavDeviceBindingChanged from replace means another writer got in first, so the
            // loop re-reads the binding and repeats every check.
            bindings.replace(binding, changed)
            return updated
        } catch (_: DavDeviceBindingChanged) {
        }
    }
}
