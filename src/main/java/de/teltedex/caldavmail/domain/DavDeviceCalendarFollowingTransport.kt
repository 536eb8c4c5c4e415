/*
 * Validates, moves and drives a device "this and following" edit that is stored as a
 * PUSH_FOLLOWING operation inside an encrypted device binding. The top-level predicates decide
 * whether the pending operation still fits its binding, whether it may start, what it blocks, and
 * which payload and state changes are legal. saveDavCalendarFollowing is the single write path: it
 * rereads the binding, checks the transition, bumps the revision and replaces the binding,
 * retrying on concurrent change. The transport class enqueues the operation in READY, then
 * advance, inspect and abandonUnstarted each read the stored phase and save the next one. The
 * phases run CREATING/CREATED, UPDATING/UPDATED, or UPDATE_REJECTED then COMPENSATING/COMPENSATED.
 */
package de.teltedex.caldavmail.domain

/**
 * Any failure counts as false, because runCatching turns it into the default: a failed require, an
 * undecodable payload, or single finding zero or several keeps. The check ties the operation to
 * the intent recorded at prepare time, so a later change to mappings, keeps or inventory makes it
 * invalid.
 */
fun davCalendarFollowingPendingValid(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
): Boolean = runCatching {
    require(op.kind == DavDeviceOperationKind.PUSH_FOLLOWING &&
        op.origin == DavDeviceOperationOrigin.USER_CHANGE)
    val payload = DavCalendarFollowingPayload.decode(op.payloadReference)
    val intent = payload.intent
    // When the payload carries a native step with a kept step, that step must name this very
    // operation.
    payload.nativeStep?.keptStep?.let { require(it.stepId == op.id) }
    require(intent.source == binding.source)
    require(op.entityKey == davCalendarResourceKey(intent.resourceId))
    require(op.expectedProviderVersion == intent.inventoryVersion)
    // The expected remote version must parse as an etag identity; the CREATED step later compares
    // the server etag against it.
    require(calendarMailEtagIdentity(op.expectedRemoteVersion) != null)
    // Both sides are sorted by entityKey, so the order prepare stored them in does not matter.
    // Only an added, removed or changed mapping for the resource fails.
    val sameResource = binding.mappings.filter { it.resourceId == intent.resourceId }
        .sortedBy { it.entityKey }
    require(sameResource == intent.mappings.sortedBy { it.entityKey })
    // Neither the new resource nor any of its new provider frames may already be mapped in the
    // binding.
    require(!binding.mappings.any {
        it.resourceId == intent.newResourceId || it.providerId in intent.newFrames
    })
    // With a keep, its snapshot and push version must still match prepare's. Without one, no keep
    // may target the resource at all.
    if (intent.keepRequestId.isNotEmpty()) {
        val keep = binding.calendarKeeps.single { it.id == intent.keepRequestId }
        require(keep.snapshot.resourceId == intent.resourceId)
        require(davCalendarKeepPushVersion(keep) == intent.keepVersion)
    } else {
        require(binding.calendarKeeps.none { it.snapshot.resourceId == intent.resourceId })
    }
    true
}.getOrDefault(false)

/**
 * Start needs an active, seeded binding with a provider, not DAV_TO_DEVICE, the same generation, a
 * PREPARED operation in phase READY, and no competing work on either resource key.
 */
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
    // Both the old and the new resource keys count, so nothing else may be pending on the resource
    // about to be created either.
    val roots = setOf(
        davCalendarResourceKey(payload.intent.resourceId),
        davCalendarResourceKey(payload.intent.newResourceId)
    )
    // The operation is passed as its own subject; blocksOperation skips its own id and so only
    // sees other pending follows.
    require(!davCalendarFollowingBlocksOperation(binding, op) &&
        binding.operations.none {
        it.id != op.id && it.entityKey in roots && it.state in setOf(
            DavDeviceOperationState.PREPARED, DavDeviceOperationState.DISPATCHING
        )
    })
    true
}.getOrDefault(false)

/**
 * Returns true when any other PREPARED or DISPATCHING follow stands in the way of op. A SUSPENDED
 * follow never blocks.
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
        // Container deletes and calendar configuration wait for every pending follow, as does any
        // operation on the follow's old or new resource key.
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
                    // An undecodable create payload cannot be cleared, so it is treated as
                    // overlapping.
                    DavDeviceCalendarCreatePayload.decode(op.payloadReference).nativeFrames.toMap()
                }.getOrNull() ?: return@let true
                frames.keys.any { it in ids }
            }

        else -> false
    }
}

/**
 * Accepts before → after only if nothing but the payload and the state differ, the intent is
 * unchanged, and the phase step appears in the table below. before == after is accepted as is.
 */
fun davCalendarFollowingTransition(
    binding: DavDeviceBinding,
    before: DavDeviceOperation,
    after: DavDeviceOperation,
): Boolean = runCatching {
    require(before.kind == DavDeviceOperationKind.PUSH_FOLLOWING &&
        davCalendarFollowingPendingValid(binding, before))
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
        // Allowed successors: for example, CREATED may go to UPDATING or straight to UPDATED or
        // UPDATE_REJECTED. CLAIM_REJECTED may retry CLAIMING, and COMPENSATING may fall back to
        // UPDATE_REJECTED. REJECTED, COMPENSATED and CLAIMED have no successor.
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
        // A READY step must start from PREPARED, so a SUSPENDED operation has to return to
        // PREPARED before CREATING. Every later phase runs from DISPATCHING.
        require(before.state == if (a.phase == DavCalendarFollowingPhase.READY) {
            DavDeviceOperationState.PREPARED
        } else DavDeviceOperationState.DISPATCHING)
        // The new state is never free: it is always derived from the new phase.
        require(after.state == davCalendarFollowingOperationState(b.phase))
        // Once recorded, a result and its version are frozen, and so is a non-empty reason.
        require(a.newResult == null || (a.newResult == b.newResult &&
            a.newVersion == b.newVersion))
        require(a.oldResult == null || (a.oldResult == b.oldResult &&
            a.oldVersion == b.oldVersion))
        require(a.reason.isEmpty() || a.reason == b.reason)
        // A claim may change only the rejection key on rejection. On success it may change only
        // confirmedVersion, keptReminderIds, and the kept step's created value with state
        // CONFIRMED. A started kept step with no kept step in the result throws inside runCatching
        // and so yields false.
        if (a.phase == DavCalendarFollowingPhase.CLAIMING) {
            val started = requireNotNull(a.nativeStep)
            val result = requireNotNull(b.nativeStep)
            require(if (b.phase == DavCalendarFollowingPhase.CLAIM_REJECTED) {
                result == started.copy(rejectionKey = result.rejectionKey)
            } else {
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
 * Example: CREATED, UPDATED, UPDATE_REJECTED and CLAIM_REJECTED all fall into the else branch, so
 * the operation stays DISPATCHING between server steps.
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

/**
 * Returns the updated operation as stored. transform lets the caller fold other binding changes
 * into the same write.
 */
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
        // The stored operation must equal old exactly. If another writer changed it, this throws
        // instead of retrying.
        require(binding.operations.single { it.id == old.id } == old)
        val updated = old.copy(
            payloadReference = next.encode(),
            state = davCalendarFollowingOperationState(next.phase),
        )
        require(davCalendarFollowingTransition(binding, old, updated))
        // revision and operations are taken from the read binding, so any operations change made
        // by transform is overwritten.
        val changed = transform(binding).copy(
            revision = binding.revision + 1,
            operations = binding.operations.map { if (it.id == old.id) updated else it },
        )
        try {
            // The read binding is passed as the expected current value. DavDeviceBindingChanged
            // restarts the loop with a fresh read.
            bindings.replace(binding, changed)
            return updated
        } catch (_: DavDeviceBindingChanged) {
        }
    }
}

/**
 * The server side of a device "this and following" edit: it creates the new series as its own
 * resource, then shortens the old series, and deletes the new resource again when the old one
 * refuses. Each phase is stored in the operation's payload before the server is touched, so a
 * crash resumes from the recorded phase; inspect settles a phase whose server answer was lost.
 */
internal class DavDeviceCalendarFollowingTransport(
    private val bindings: EncryptedDavDeviceBindings,
    private val device: String,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents,
    private val remoteFactory: suspend (DavDeviceBinding, DavDeviceOperation) -> DavDeviceCalendarRemote,
) {
    /**
     * Used here only to enqueue the prepared operation.
     */
    private val bridge = DavDeviceBridge(bindings, device)

    /** Queues the split as a PUSH_FOLLOWING operation in READY and returns its id. */
    suspend fun prepare(
        bindingId: String,
        resourceId: String,
        destinationId: String,
        requestToken: String,
        editRevisionMillis: Long,
        principal: CalendarPrincipalIdentity,
        keepRequestId: String,
        serverOriginal: DavCalendarFollowingServerOriginal?,
    ): String {
        val binding = requireNotNull(bindings.get(bindingId))
        require(binding.source.deviceKey == device)
        val inventory = contents.inventory(binding)
        // A non-empty keepRequestId must match exactly one keep, or single throws.
        val keep = keepRequestId.takeIf(String::isNotEmpty)?.let { key -> binding.calendarKeeps.single { it.id == key } }
        val split = (
            if (keep != null) {
                prepareDavCalendarKeptFollowingOriginals(binding, keep.id, inventory, originals, requestToken, editRevisionMillis, serverOriginal)
            } else {
                prepareDavCalendarFollowingOriginals(binding, resourceId, inventory, originals, requestToken, editRevisionMillis)
            }
            ) ?: throw DavDeviceCalendarOriginalUpdateUnsupported("split_missing")
        // The old series' interpretation time zone is also used to publish the new series text.
        val context = split.previous.interpretationTimeZone
        val intent = DavCalendarFollowingIntent(
            source = binding.source,
            resourceId = resourceId,
            newResourceId = destinationId,
            previous = split.previous,
            oldProposed = originals.publish(split.oldText, split.previous).reference,
            newProposed = originals.publish(split.newText, null, context).reference,
            newUid = split.newUid,
            revisionEpochMillis = davCalendarEditRevisionMillis(split.revisionEpochMillis ?: editRevisionMillis),
            calendarSignature = inventory.calendar.encode(),
            inventoryVersion = split.graph.providerInventoryVersion,
            oldFrames = split.graph.oldFrames,
            newFrames = split.graph.newFrames,
            mappings = binding.mappings.filter { it.resourceId == resourceId }
                .sortedWith(DavDeviceCalendarFollowingTransportPrepareComparator()),
            participants = split.participants,
            principalUrl = principal.principalUrl,
            keepRequestId = keep?.id.orEmpty(),
            keepVersion = keep?.let(::davCalendarKeepPushVersion).orEmpty(),
            keptBefore = split.keptTransfer?.nativeBefore.orEmpty(),
            keptTargets = split.keptTransfer?.nativeTargets.orEmpty(),
            keptCreates = split.keptTransfer?.nativeCreates.orEmpty(),
        )
        // The entity key is the old resource. The expected remote version is the etag the CREATED
        // step checks before shortening, and the provider version equals intent.inventoryVersion,
        // as pendingValid requires.
        val operation = DavDeviceOperation(
            newCalendarRecordId(),
            binding.generation,
            DavDeviceOperationKind.PUSH_FOLLOWING,
            DavDeviceOperationOrigin.USER_CHANGE,
            davCalendarResourceKey(resourceId),
            DavCalendarFollowingPayload(intent).encode(),
            split.expectedRemoteVersion,
            split.graph.providerInventoryVersion,
        )
        bridge.enqueue(binding, operation)
        return operation.id
    }

    /** Takes the server step the stored phase calls for and returns the phase it ends in. */
    suspend fun advance(id: String, opId: String): DavCalendarFollowingPhase {
        val (operation, payload) = stored(id, opId)
        val intent = payload.intent
        val context = intent.previous.interpretationTimeZone
        when (payload.phase) {
            DavCalendarFollowingPhase.READY -> {
                checkpointAdvance(id, operation)
                // CREATING is stored before the server call, so a lost answer leaves CREATING for
                // inspect to settle.
                val creating = saveDavCalendarFollowing(bindings, device, id, operation, payload.copy(phase = DavCalendarFollowingPhase.CREATING))
                val proposed = originals.load(intent.newProposed)
                val created = try {
                    // Rejection is saved against creating, the operation as now stored, and ends
                    // in REJECTED with state NOT_APPLIED.
                    remote(id, creating).create(intent.newResourceId, proposed.text, context) { checkpointReceived(id, creating) }
                } catch (rejected: DavDeviceCalendarPushRejected) {
                    saveDavCalendarFollowing(bindings, device, id, creating, payload.copy(phase = DavCalendarFollowingPhase.REJECTED, reason = rejected.reasonKey))
                    return DavCalendarFollowingPhase.REJECTED
                }
                saveCreated(id, creating, payload, created)
            }
            DavCalendarFollowingPhase.CREATED -> {
                val updating = saveDavCalendarFollowing(bindings, device, id, operation, payload.copy(phase = DavCalendarFollowingPhase.UPDATING))
                val remote = remote(id, updating)
                val current = remote.read(intent.resourceId, context)
                // If the old series changed on the server since prepare, nothing is overwritten.
                // UPDATE_REJECTED sends the next advance into compensation.
                if (calendarMailEtagIdentity(current.etag) != calendarMailEtagIdentity(operation.expectedRemoteVersion)) {
                    return reject(id, updating, payload.copy(phase = DavCalendarFollowingPhase.UPDATING), "device.calendar.remote_changed")
                }
                val updated = try {
                    // The old resource is replaced with the shortened text proposed at prepare.
                    remote.replace(current, originals.load(intent.oldProposed).text, context) { checkpointReceivedAgain(id, updating) }
                } catch (rejected: DavDeviceCalendarPushRejected) {
                    return reject(id, updating, payload.copy(phase = DavCalendarFollowingPhase.UPDATING), rejected.reasonKey)
                }
                saveUpdated(id, updating, payload.copy(phase = DavCalendarFollowingPhase.UPDATING), updated)
            }
            DavCalendarFollowingPhase.UPDATE_REJECTED -> {
                val compensating = saveDavCalendarFollowing(bindings, device, id, operation, payload.copy(phase = DavCalendarFollowingPhase.COMPENSATING))
                val remote = remote(id, compensating)
                // A new resource already missing is treated as removed, and the phase still
                // reaches COMPENSATED.
                remote.readOrNull(intent.newResourceId, context)?.let { created -> remote.delete(created, context) {} }
                saveDavCalendarFollowing(bindings, device, id, compensating, payload.copy(phase = DavCalendarFollowingPhase.COMPENSATED))
            }
            else -> Unit
        }
        // The phase is reread from storage rather than taken from local values.
        return stored(id, opId).second.phase
    }

    /** Settles a phase whose server answer was lost by reading the server; unchanged means unknown. */
    suspend fun inspect(id: String, opId: String): DavCalendarFollowingPhase {
        val (operation, payload) = stored(id, opId)
        val intent = payload.intent
        val context = intent.previous.interpretationTimeZone
        val remote = remote(id, operation)
        when (payload.phase) {
            // If the new resource exists it is recorded as CREATED after the readback check; if
            // absent, CREATING stays.
            DavCalendarFollowingPhase.CREATING ->
                remote.readOrNull(intent.newResourceId, context)?.let { saveCreated(id, operation, payload, it) }
            DavCalendarFollowingPhase.UPDATING -> {
                val current = remote.read(intent.resourceId, context)
                // Our shortened text on the server means the replace landed. An unchanged etag
                // means it did not, and leads to UPDATE_REJECTED. A different etag with foreign
                // content stays UPDATING.
                if (davCalendarOriginalReadbackMatches(originals.load(intent.oldProposed), current.icalendar, intent.participants)) {
                    saveUpdated(id, operation, payload, current)
                } else if (calendarMailEtagIdentity(current.etag) == calendarMailEtagIdentity(operation.expectedRemoteVersion)) {
                    reject(id, operation, payload, "device.calendar.push_unknown")
                }
            }
            // Compensation counts as done only once the new resource is gone; otherwise
            // COMPENSATING stays.
            DavCalendarFollowingPhase.COMPENSATING ->
                if (remote.readOrNull(intent.newResourceId, context) == null) {
                    saveDavCalendarFollowing(bindings, device, id, operation, payload.copy(phase = DavCalendarFollowingPhase.COMPENSATED))
                }
            else -> Unit
        }
        return stored(id, opId).second.phase
    }

    /** A created new series whose binding moved on is taken back instead of shortening the old one. */
    suspend fun abandonUnstarted(id: String, opId: String): DavCalendarFollowingPhase {
        val (operation, payload) = stored(id, opId)
        // Only CREATED is moved, to UPDATE_REJECTED, so advance then deletes the new resource.
        // Every other phase is returned as is.
        if (payload.phase != DavCalendarFollowingPhase.CREATED) return payload.phase
        return reject(id, operation, payload, "device.calendar.source_changed")
    }

    /**
     * The stored operation must still be this one; advancing (a first write) also needs the
     * binding ACTIVE in the operation's generation and not DAV_TO_DEVICE.
     */
    internal suspend fun checkpoint(id: String, op: DavDeviceOperation, received: Boolean = true, advancing: Boolean = false) {
        // Throws DavDeviceBindingChanged when the binding or operation is gone, the device
        // differs, or, with received, the payload differs from op's snapshot.
        val binding = bindings.get(id) ?: throw DavDeviceBindingChanged()
        val current = binding.operations.singleOrNull { it.id == op.id }
        if (binding.source.deviceKey != device || current == null ||
            (received && current.payloadReference != op.payloadReference)
        ) throw DavDeviceBindingChanged()
        // The advancing check throws a push rejection rather than a binding change, so callers see
        // it as a server-side refusal reason.
        if (advancing && (binding.phase != DavDevicePhase.ACTIVE || binding.generation != op.generation ||
                binding.direction == DavDeviceDirection.DAV_TO_DEVICE)
        ) throw DavDeviceCalendarPushRejected("device.calendar.source_changed")
    }

    private suspend fun stored(id: String, opId: String): Pair<DavDeviceOperation, DavCalendarFollowingPayload> {
        val binding = requireNotNull(bindings.get(id))
        require(binding.source.deviceKey == device)
        // single throws when the operation is missing or duplicated.
        val operation = binding.operations.single { it.id == opId }
        return operation to DavCalendarFollowingPayload.decode(operation.payloadReference)
    }

    /**
     * Each call rereads the binding, so the remote is built from the latest stored state.
     */
    private suspend fun remote(id: String, operation: DavDeviceOperation): DavDeviceCalendarRemote =
        remoteFactory(requireNotNull(bindings.get(id)), operation)

    private suspend fun saveCreated(id: String, operation: DavDeviceOperation, payload: DavCalendarFollowingPayload, created: CalDavResource) {
        val intent = payload.intent
        // A mismatched readback throws IllegalStateException with the reason key, and the phase
        // stays where it was.
        check(davCalendarOriginalReadbackMatches(originals.load(intent.newProposed), created.icalendar, intent.participants)) {
            "device.calendar.push_readback_changed"
        }
        // The server text is published as the result, linked to the proposed reference.
        val result = originals.publish(created.icalendar, intent.newProposed).reference
        saveDavCalendarFollowing(bindings, device, id, operation,
            payload.copy(phase = DavCalendarFollowingPhase.CREATED, newResult = result, newVersion = created.etag))
    }

    private suspend fun saveUpdated(id: String, operation: DavDeviceOperation, payload: DavCalendarFollowingPayload, updated: CalDavResource) {
        val intent = payload.intent
        check(davCalendarOriginalReadbackMatches(originals.load(intent.oldProposed), updated.icalendar, intent.participants)) {
            "device.calendar.push_readback_changed"
        }
        val result = originals.publish(updated.icalendar, intent.oldProposed).reference
        saveDavCalendarFollowing(bindings, device, id, operation,
            payload.copy(phase = DavCalendarFollowingPhase.UPDATED, oldResult = result, oldVersion = updated.etag))
    }

    /**
     * The phase is always UPDATE_REJECTED whatever phase the given payload holds. The transition
     * table accepts it from CREATED, UPDATING or COMPENSATING.
     */
    private suspend fun reject(id: String, operation: DavDeviceOperation, payload: DavCalendarFollowingPayload, reason: String): DavCalendarFollowingPhase {
        saveDavCalendarFollowing(bindings, device, id, operation, payload.copy(phase = DavCalendarFollowingPhase.UPDATE_REJECTED, reason = reason))
        return DavCalendarFollowingPhase.UPDATE_REJECTED
    }
}
