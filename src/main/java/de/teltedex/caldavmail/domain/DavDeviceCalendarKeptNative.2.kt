/*
 * Turns a kept calendar request into a native step that rewrites device calendar rows, checks
 * whether that step has taken effect, and converts it into provider change batches.
 * prepareDavDeviceCalendarKeptNative (after a confirmed push) and prepareKeptObservedStep (after
 * an observed remote change) both feed prepareKeptNativeFrames. That function calls
 * planKeptNativeFrames to sort each frame key into before, applied, checkpoint, removes, absent
 * and retired maps, and wraps them in a DISPATCHING step.
 * prepareDavDeviceCalendarKeptNativeChanges recomputes that step from the same binding and
 * inventory, requires an exact match, and emits assertions followed by the mutations from
 * appendDavCalendarKeptNativeMutations. observeDavCalendarKeptNativeStep reads a later inventory
 * to decide whether the rows look as the step left them, and davCalendarKeptNativeTransition
 * accepts only binding revisions that journal a step as DISPATCHING, CONFIRMED or NOT_APPLIED.
 */
package de.teltedex.caldavmail.domain

/**
 * Digest of the request encoded with nativeStep cleared, so attaching a step or moving it between
 * states leaves the value unchanged; davCalendarKeptNativeTransition compares it with
 * step.requestVersion when a step enters DISPATCHING.
 */
fun davCalendarKeepPushVersion(request: DavDeviceCalendarKeptRequest): String =
    calendarOriginalDigest(request.copy(nativeStep = null).encode().encodeToByteArray())

/**
 * Returns true only for a CONFIRMED PUSH_UPSERT whose payload matches the binding's source, has a
 * result and a non-empty keepRequestId, and whose keep request either lists this operation in
 * completedTransfers or counts as deleted. Every failed require, and any exception from decoding
 * the payload, ends in false through runCatching rather than propagating.
 */
fun davCalendarKeptPushCompleted(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): Boolean = runCatching {
    require(
        operation.kind == DavDeviceOperationKind.PUSH_UPSERT &&
            operation.state == DavDeviceOperationState.CONFIRMED,
    )
    val payload = DavDeviceCalendarPushPayload.decode(operation.payloadReference)
    require(
        payload.source == binding.source &&
            payload.result != null &&
            payload.keepRequestId.isNotEmpty() &&
            (
                binding.calendarKeeps.any {
                    // When no kept request with the payload's id lists this operation as
                    // completed, the answer falls to davCalendarKeptRequestDeleted.
                    it.id == payload.keepRequestId &&
                        operation.id in it.completedTransfers
                } || davCalendarKeptRequestDeleted(binding, payload.keepRequestId)
                ),
    )
    true
}.getOrDefault(false)

// Marker written to sync_data3 so rows touched by a native step can be recognised.
internal fun nativeStepMarker(
    request: DavDeviceCalendarKeptRequest,
    stepId: String,
): String = "keep:${request.id}:$stepId"

/**
 * Rewrites each encoded frame under its own key so it reads as synced and stamped with the given
 * marker; attendees, reminders and properties pass through unchanged.
 */
internal fun metadataAcceptanceTargets(
    frames: Map<String, String>,
    marker: String,
): Map<String, String> = frames.mapValues { (_, encoded) ->
    val frame = decodeDavCalendarKeptFrame(encoded)
    // Map plus lets the right side win: a frame holding dirty=1 and sync_data3=old comes out with
    // dirty=0 and sync_data3=marker, and every other value stays as decoded.
    encodeDavCalendarKeptFrame(
        DavDeviceCalendarKeptFrame(
            frame.values + mapOf("dirty" to "0", "sync_data3" to marker),
            frame.attendees,
            frame.reminders,
            frame.properties,
        ),
    )
}

/**
 * Builds the native step that applies a confirmed push's result to the device rows.
 * prepareDavDeviceCalendarKeptNativeChanges calls it again on a binding copy whose request has
 * nativeStep cleared and requires an equal result, so every input here comes from the binding, the
 * inventory and the stored payload.
 */
suspend fun prepareDavDeviceCalendarKeptNative(
    binding: DavDeviceBinding,
    pushId: String,
    inventory: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments,
): DavDeviceCalendarKeptNativeStep {
    binding.validate()
    // single throws unless exactly one operation has this id; requireNotNull then demands that the
    // push maps to a kept request.
    val push = binding.operations.single { it.id == pushId }
    val request = requireNotNull(davCalendarKeptPushRequest(binding, push))
    // A reconnect update may run while the binding is SWITCHING or STOPPING at a generation at or
    // above the push's; any other push needs an ACTIVE binding at exactly the push's generation.
    // In both cases no step of this request may be DISPATCHING and the push must not already be in
    // completedTransfers.
    require(
        (
            if (davCalendarReconnectUpdateOperation(binding, push)) {
                binding.phase in setOf(
                    DavDevicePhase.SWITCHING,
                    DavDevicePhase.STOPPING,
                ) && binding.generation >= push.generation
            } else {
                binding.phase == DavDevicePhase.ACTIVE &&
                    binding.generation == push.generation
            }
            ) &&
            request.nativeStep?.state != DavDeviceOperationState.DISPATCHING &&
            pushId !in request.completedTransfers,
    )
    val payload = DavDeviceCalendarPushPayload.decode(push.payloadReference)
    // A reply whose handoff is still pending stops preparation with its own message, before the
    // generic require below.
    payload.reply?.takeIf { it.handoffPending }?.let {
        throw IllegalArgumentException("device.calendar.reply_handoff_pending")
    }
    // Same predicate as in the phase check; for a reconnect update the keep need not be observed
    // in the inventory, and the planner may accept a resource missing from the device.
    val reviewUpdate = davCalendarReconnectUpdateOperation(binding, push)
    require(
        push.state == DavDeviceOperationState.CONFIRMED &&
            payload.result != null &&
            (reviewUpdate || observeDavDeviceCalendarKeep(binding, request, inventory)),
    )
    // The remote document text is loaded from originals for the payload's result reference and
    // paired with the push's resourceId and resultVersion.
    val resource = CalDavResource(
        payload.resourceId,
        payload.resultVersion,
        originals.load(requireNotNull(payload.result)).text,
    )
    val projection = prepareDavDeviceCalendarProjection(
        resource,
        originals,
        requireNotNull(payload.result),
        payload.participantAddresses,
        payload.schemaVersion,
    )
    // remoteOnly is false because this step follows a push; the push id doubles as the step id, so
    // nativeStepMarker yields keep:<request id>:<push id>.
    return prepareKeptNativeFrames(
        binding = binding,
        request = request,
        stepId = pushId,
        requestVersion = payload.keepRequestVersion,
        sentFrames = payload.keptBefore,
        targetFrames = payload.keptTargets,
        remoteOriginal = requireNotNull(payload.result),
        remoteVersion = payload.resultVersion,
        inventory = inventory,
        remoteOnly = false,
        schemaVersion = payload.schemaVersion,
        creates = payload.keptCreates,
        projection = projection,
        allowAbsentResource = reviewUpdate,
    )
}

/**
 * Wraps a frame plan into a DISPATCHING step. nativeVersion and checkpoint.localRevision both take
 * inventory.revision, which later pins the change batch to the exact inventory the plan was made
 * from.
 */
fun prepareKeptNativeFrames(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    stepId: String,
    requestVersion: String,
    sentFrames: Map<String, String>,
    targetFrames: Map<String, String>,
    remoteOriginal: CalendarOriginalReference,
    remoteVersion: String,
    inventory: DavDeviceCalendarInventory,
    remoteOnly: Boolean,
    schemaVersion: Int,
    creates: Map<String, String>,
    projection: DavDeviceCalendarProjection,
    allowAbsentResource: Boolean = false,
): DavDeviceCalendarKeptNativeStep {
    val plan = planKeptNativeFrames(
        binding = binding,
        request = request,
        stepId = stepId,
        sentFrames = sentFrames,
        targetFrames = targetFrames,
        inventory = inventory,
        creates = creates,
        projection = projection,
        allowAbsentResource = allowAbsentResource,
    )
    // The checkpoint keeps the rest of the request snapshot and swaps in the planned local frames
    // plus the remote reference, version and schema this step was built against.
    return DavDeviceCalendarKeptNativeStep(
        stepId = stepId,
        requestVersion = requestVersion,
        state = DavDeviceOperationState.DISPATCHING,
        nativeVersion = inventory.revision,
        before = plan.before,
        applied = plan.applied,
        checkpoint = request.snapshot.copy(
            localFrames = plan.checkpoint,
            remoteOriginal = remoteOriginal,
            remoteVersion = remoteVersion,
            localRevision = inventory.revision,
            schemaVersion = schemaVersion,
        ),
        remoteOnly = remoteOnly,
        creates = plan.creates,
        removes = plan.removes,
        absent = plan.absent,
        retired = plan.retired,
    )
}

/**
 * Decides per key of sentFrames what the device row should become: sentFrames is what each row is
 * expected to hold now, targetFrames what it should hold afterwards, and the snapshot's
 * localFrames the last accepted state. Each key lands either in removes, or in before with applied
 * and checkpoint, or in absent with a checkpoint entry only when the target is live; replaced
 * tombstones also go to retired.
 */
internal fun planKeptNativeFrames(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    stepId: String,
    sentFrames: Map<String, String>,
    targetFrames: Map<String, String>,
    inventory: DavDeviceCalendarInventory,
    creates: Map<String, String>,
    projection: DavDeviceCalendarProjection,
    allowAbsentResource: Boolean = false,
): DavCalendarKeptNativePlan {
    // members maps each key to a device row id; getValue below throws for any key of sentFrames it
    // lacks.
    val members = davCalendarKeptBeforeMembers(binding, request, sentFrames)
    // A missing master frame is tolerated only when the caller allows it, there is nothing to
    // create, and the helper reports the whole resource gone from the device.
    val resourceAbsent = allowAbsentResource &&
        creates.isEmpty() &&
        davCalendarRecreationNativeResourceAbsent(
            binding,
            request.snapshot.resourceId,
            sentFrames,
            inventory,
        )
    // Every sent key needs a target and vice versa; targetFrames.getValue inside the loop relies
    // on this.
    require(targetFrames.keys == sentFrames.keys)
    // linkedMapOf keeps insertion order, so every output map follows the iteration order of
    // sentFrames.
    val before = linkedMapOf<String, String>()
    val applied = linkedMapOf<String, String>()
    val checkpoint = linkedMapOf<String, String>()
    val removes = linkedMapOf<String, String>()
    val absent = linkedMapOf<String, String>()
    val retired = linkedMapOf<String, String>()
    sentFrames.forEach { (key, encoded) ->
        val sent = decodeDavCalendarKeptFrame(encoded)
        val target = decodeDavCalendarKeptFrame(targetFrames.getValue(key))
        val previous =
            request.snapshot.localFrames[key]?.let(::decodeDavCalendarKeptFrame)
        // A changed provider id is only accepted when the old row is our own deleted tombstone.
        if (previous != null && previous.values["_id"] != sent.values["_id"]) {
            // singleOrNull means an old id that matches no row, or several, is skipped rather than
            // retired.
            val old = inventory.events.singleOrNull { it.id.toString() == previous.values["_id"] }
            if (old != null) {
                // The old row must be deleted, pass davCalendarKeptNativeMarkerMatches for this
                // key, and agree with the previous frame on every identity field except
                // sync_data3; any mismatch throws native_identity.
                if (
                    old.get("deleted") != "1" ||
                    !davCalendarKeptNativeMarkerMatches(request, key, old) ||
                    davCalendarNativeIdentityFields
                        .minus("sync_data3")
                        .any { old.get(it) != previous.values[it] }
                ) {
                    throw DavDeviceCalendarKeptChangesUnavailable("native_identity")
                }
                // The tombstone is recorded in its current device form; its _id later joins the
                // ids to delete and the ids kept out of insertion targets.
                retired[key] = encodeDavCalendarKeptFrame(
                    davCalendarKeptFrame(inventory, old),
                )
            }
        }
        // The row is found by the member id, not by the sent _id; it must then equal the sent
        // frame on every identity field or native_identity is thrown.
        val row = inventory.events.singleOrNull { it.id == members.getValue(key).id }
        if (row != null) {
            if (davCalendarNativeIdentityFields.any { row.get(it) != sent.values[it] }) {
                throw DavDeviceCalendarKeptChangesUnavailable("native_identity")
            }
            val current = davCalendarKeptFrame(inventory, row)
            before[key] = encodeDavCalendarKeptFrame(current)
            // Pure removal: the target deletes an event that is live on the device and unchanged
            // since sent. Such a key gets before and removes but no applied or checkpoint entry,
            // and the row is later deleted outright.
            if (
                sent.values["deleted"] == "0" &&
                target.values["deleted"] == "1" &&
                row.get("deleted") == "0" &&
                davCalendarKeptChangedFields(current, sent).isEmpty()
            ) {
                removes[key] = before.getValue(key)
                return@forEach
            }
            // result starts as the device row, so any device edit not overlaid below survives into
            // applied.
            var result = current
            // When only the deleted flag moved and the row still matches the sent frame, the whole
            // target replaces it. Example: sent deleted=1, target deleted=0, row deleted=1 and
            // unchanged, so result becomes target.
            if (
                sent.values["deleted"] != target.values["deleted"] &&
                row.get("deleted") == sent.values["deleted"] &&
                davCalendarKeptChangedFields(current, sent).isEmpty()
            ) {
                result = target
            } else if (row.get("deleted") == "0") {
                // For a live row, each unit of fields differing between sent and target is copied
                // from target only if the device still holds the sent or the target value for that
                // unit. Example: title changed from A to B; a device title of A or B ends as B, a
                // device title of C stays C.
                davCalendarKeptChangedFields(sent, target)
                    .map(::davCalendarKeptUnit)
                    .toSet()
                    .forEach { unit ->
                        if (
                            davCalendarKeptUnitEquivalent(unit, current, sent) ||
                            davCalendarKeptUnitEquivalent(unit, current, target)
                        ) {
                            result = overlayKeptUnit(result, target, unit)
                        }
                    }
            }
            // Identity fields come from the previous accepted frame when it names the same _id,
            // otherwise from the sent frame.
            val acceptedIdentity =
                previous?.values?.takeIf { it["_id"] == sent.values["_id"] } ?: sent.values
            // accepted is the target with that identity forced in: identity fields present there
            // are copied, absent ones removed, and dirty and lastSynced become 0. This is what the
            // checkpoint records as settled.
            val accepted = DavDeviceCalendarKeptFrame(
                target.values
                    .toMutableMap()
                    .apply {
                        davCalendarNativeIdentityFields.forEach { field ->
                            if (acceptedIdentity.containsKey(field)) {
                                put(field, acceptedIdentity.getValue(field))
                            } else {
                                remove(field)
                            }
                        }
                    } + mapOf("dirty" to "0", "lastSynced" to "0"),
                target.attendees,
                target.reminders,
                target.properties,
            )
            checkpoint[key] = encodeDavCalendarKeptFrame(accepted)
            // applied is what gets written: result stamped with this step's marker. It is clean
            // (dirty=0) only when result matches accepted on deleted and on every changed field; a
            // kept device edit leaves dirty=1 so it stays pending.
            applied[key] = encodeDavCalendarKeptFrame(
                DavDeviceCalendarKeptFrame(
                    result.values + mapOf(
                        "sync_data3" to nativeStepMarker(request, stepId),
                        "dirty" to if (
                            result.values["deleted"] == accepted.values["deleted"] &&
                            davCalendarKeptChangedFields(result, accepted).isEmpty()
                        ) {
                            "0"
                        } else {
                            "1"
                        },
                    ),
                    result.attendees,
                    result.reminders,
                    result.properties,
                ),
            )
        } else {
            // No device row: a frame without original_id must exist unless the whole resource is
            // known absent, otherwise membership throws; frames with a non-empty original_id may
            // be missing.
            if (sent.values["original_id"].isNullOrEmpty() && !resourceAbsent) {
                throw DavDeviceCalendarKeptChangesUnavailable("membership")
            }
            // The sent frame is kept so the observer can recognise a row that later appears under
            // this _id.
            absent[key] = encoded
            // A deleted target leaves the key out of the checkpoint; a live one is checkpointed
            // with the same identity merge and dirty/lastSynced reset as above.
            if (target.values["deleted"] == "0") {
                val identity =
                    previous?.values?.takeIf { it["_id"] == sent.values["_id"] } ?: sent.values
                checkpoint[key] = encodeDavCalendarKeptFrame(
                    DavDeviceCalendarKeptFrame(
                        target.values
                            .toMutableMap()
                            .apply {
                                davCalendarNativeIdentityFields.forEach { field ->
                                    if (identity.containsKey(field)) {
                                        put(field, identity.getValue(field))
                                    } else {
                                        remove(field)
                                    }
                                }
                            } + mapOf("dirty" to "0", "lastSynced" to "0"),
                        target.attendees,
                        target.reminders,
                        target.properties,
                    ),
                )
            }
        }
    }
    // Provider ids about to be deleted through removes or retired; every decoded frame must carry
    // _id. They go to the insertion planner as ids scheduled for removal.
    val occupied = (removes.values + retired.values)
        .mapTo(HashSet()) { requireNotNull(decodeDavCalendarKeptFrame(it).values["_id"]) }
    return DavCalendarKeptNativePlan(
        before,
        applied,
        checkpoint,
        davCalendarKeptInsertionTargets(
            binding,
            request,
            stepId,
            creates,
            projection,
            inventory,
            applied,
            occupied,
        ),
        removes,
        absent,
        retired,
    )
}

/**
 * Builds a step for an observed remote change with no push involved. Its dispatching and completed
 * checks mirror the push path, but the generation comes from the request snapshot, the binding
 * must be ACTIVE and the keep must be observed.
 */
internal suspend fun prepareKeptObservedStep(
    binding: DavDeviceBinding,
    requestId: String,
    inventory: DavDeviceCalendarInventory,
    resource: CalDavResource,
    reference: CalendarOriginalReference,
    originals: CalendarOriginalDocuments,
    stepId: String,
    schemaVersion: Int = 2,
): DavDeviceCalendarKeptNativeStep {
    binding.validate()
    val request = binding.calendarKeeps.single { it.id == requestId }
    require(
        binding.phase == DavDevicePhase.ACTIVE &&
            binding.generation == request.snapshot.generation &&
            request.nativeStep?.state != DavDeviceOperationState.DISPATCHING &&
            stepId !in request.completedTransfers &&
            observeDavDeviceCalendarKeep(binding, request, inventory),
    )
    // The transfer supplies the request version and the before, target and create frames for this
    // resource.
    val transfer = prepareDavDeviceCalendarKeptTransfer(
        binding = binding,
        requestId = requestId,
        inventory = inventory,
        resource = resource,
        reference = reference,
        originals = originals,
        schemaVersion = schemaVersion,
    )
    val projection = prepareDavDeviceCalendarProjection(
        resource = resource,
        originals = originals,
        reference = reference,
        ownAddresses = request.snapshot.participants,
        schemaVersion = schemaVersion,
    )
    // Only a transfer with nothing outgoing is applied purely to the device; anything else fails
    // here, after the projection is built.
    require(transfer.outgoing == null)
    // remoteOnly=true lets prepareDavDeviceCalendarKeptNativeChanges route its recheck back here;
    // the remote version is the resource etag.
    return prepareKeptNativeFrames(
        binding = binding,
        request = request,
        stepId = stepId,
        requestVersion = transfer.requestVersion,
        sentFrames = transfer.nativeBefore,
        targetFrames = transfer.nativeTargets,
        remoteOriginal = reference,
        remoteVersion = resource.etag,
        inventory = inventory,
        remoteOnly = true,
        schemaVersion = schemaVersion,
        creates = transfer.nativeCreates,
        projection = projection,
    )
}

/**
 * True when the keep is observed and every checkpointed local frame has exactly one device row
 * whose current frame equals the checkpoint with dirty=0 and the request's keep marker. An empty
 * localFrames passes once observation succeeds.
 */
fun davCalendarKeptResourceSettled(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    inventory: DavDeviceCalendarInventory,
): Boolean {
    if (!observeDavDeviceCalendarKeep(binding, request, inventory)) {
        return false
    }
    return request.snapshot.localFrames.values.all { encoded ->
        val frame = decodeDavCalendarKeptFrame(encoded)
        val row = inventory.events.singleOrNull { it.id.toString() == frame.values["_id"] }
            ?: return@all false
        // Compared in encoded form, so values, attendees, reminders and properties must all match;
        // the marker here is davCalendarKeepMarker, not a step marker.
        encodeDavCalendarKeptFrame(davCalendarKeptFrame(inventory, row)) ==
            encodeDavCalendarKeptFrame(
                DavDeviceCalendarKeptFrame(
                    frame.values +
                        mapOf(
                            "dirty" to "0",
                            "sync_data3" to davCalendarKeepMarker(request),
                        ),
                    frame.attendees,
                    frame.reminders,
                    frame.properties,
                ),
            )
    }
}

/**
 * False when the request carries no native step; otherwise the step observer decides.
 */
fun observeDavDeviceCalendarKeptNative(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    inventory: DavDeviceCalendarInventory,
): Boolean = request.nativeStep?.let {
    observeDavCalendarKeptNativeStep(binding, request, it, inventory)
} ?: false

/**
 * Decides from an inventory whether a step's effect is visible. Review steps check insertions,
 * removals and metadata; acknowledgement steps only check that the resource is gone; other steps
 * check binding and calendar, reappeared absent rows, removals, the rows tied to the resource, and
 * each applied row.
 */
fun observeDavCalendarKeptNativeStep(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    step: DavDeviceCalendarKeptNativeStep,
    inventory: DavDeviceCalendarInventory,
): Boolean {
    // Review path: only removes count as removed owners, and metadata is checked against the
    // accepted snapshot with the observed insertions filled into created.
    if (step.reviewStep) {
        val insertions = observeDavCalendarKeptInsertions(step, inventory)
            ?: return false
        val removedOwners = step.removes.values
            .map { decodeDavCalendarKeptFrame(it).values["_id"] }
            .toSet()
        // A removed id must be gone both as an event and as the event_id of any attendee, reminder
        // or extended property.
        if (
            inventory.events.any { it.id.toString() in removedOwners } ||
            (inventory.attendees + inventory.reminders + inventory.extendedProperties)
                .any { it.get("event_id") in removedOwners }
        ) {
            return false
        }
        return observeDavCalendarKeptMetadata(
            binding,
            step.copy(created = insertions).acceptedSnapshot(),
            nativeStepMarker(request, step.stepId),
            inventory,
        )
    }
    // Other steps need the inventory of this binding and the calendar signature captured in the
    // checkpoint.
    if (
        inventory.bindingId != binding.id ||
        inventory.calendar.encode() != step.checkpoint.calendarSignature
    ) {
        return false
    }
    if (step.sourceAbsenceAcknowledgement) {
        // Without a known recreation for the step id, the step counts only when an operation with
        // that id is a CONFIRMED reconnect update carrying a result.
        if (davCalendarKnownRecreation(binding, step.stepId) == null) {
            val operation = binding.operations.singleOrNull { it.id == step.stepId }
            val confirmedReconnect = operation != null &&
                operation.state == DavDeviceOperationState.CONFIRMED &&
                davCalendarReconnectUpdateOperation(binding, operation) &&
                DavDeviceCalendarPushPayload.decode(operation.payloadReference)
                    .result != null
            if (!confirmedReconnect) {
                return false
            }
        }
        // Success then means the helper finds the resource absent, checked against the step's
        // absent frames.
        return davCalendarRecreationNativeResourceAbsent(
            binding,
            request.snapshot.resourceId,
            step.absent,
            inventory,
        )
    }
    // null means the planned insertions are not all visible yet.
    val inserted = observeDavCalendarKeptInsertions(step, inventory) ?: return false
    val absentRows = mutableListOf<DavDeviceCalendarRow>()
    // An absent frame's _id may match a row again; such a row must be dirty with a 0/1 deleted
    // flag and the frame's identity fields. Frames with no matching row are skipped.
    for (encoded in step.absent.values) {
        val frame = decodeDavCalendarKeptFrame(encoded)
        val row = inventory.events.singleOrNull { it.id.toString() == frame.values["_id"] }
            ?: continue
        if (
            row.get("dirty") != "1" ||
            row.get("deleted") !in setOf("0", "1") ||
            davCalendarNativeIdentityFields.any { row.get(it) != frame.values[it] }
        ) {
            return false
        }
        absentRows += row
    }
    // Unlike the review path, retired tombstones must be gone too, along with their child rows.
    val removedOwners = (step.removes.values + step.retired.values)
        .map { decodeDavCalendarKeptFrame(it).values["_id"] }
        .toSet()
    if (
        inventory.events.any { it.id.toString() in removedOwners } ||
        (inventory.attendees + inventory.reminders + inventory.extendedProperties)
            .any { it.get("event_id") in removedOwners }
    ) {
        return false
    }
    // Expected ids: applied rows, observed insertions and absent rows that reappeared.
    val appliedIds = (step.applied.values + inserted.values)
        .map { decodeDavCalendarKeptFrame(it).values["_id"] }
        .toSet()
    val expectedIds = appliedIds + absentRows.map { it.id.toString() }
    val syncIds = (step.applied.keys + step.creates.keys)
        .map { davCalendarSyncId(binding.id, request.snapshot.resourceId, it) }
        .toSet()
    // Rows tied to this resource by sync_data1/sync_data2, by an expected id, or by a _sync_id
    // derived from an applied or created key; any of them outside the expected ids fails the
    // observation.
    val present = inventory.events.filter {
        (
            it.get("sync_data1") == binding.id &&
                it.get("sync_data2") == davCalendarResourceKey(request.snapshot.resourceId)
            ) ||
            it.id.toString() in expectedIds ||
            it.get("_sync_id") in syncIds
    }
    if (present.any { it.id.toString() !in expectedIds }) {
        return false
    }
    val accepted = step.applied.values.map(::decodeDavCalendarKeptFrame)
    // single requires exactly one applied frame without original_id and throws otherwise; its row
    // must be present and carry this step's marker.
    val current = accepted.single { it.values["original_id"].isNullOrEmpty() }
    if (
        present.none {
            it.id.toString() == current.values["_id"] &&
                it.get("sync_data3") == nativeStepMarker(request, step.stepId)
        }
    ) {
        return false
    }
    // Applied rows no longer present pass. A present row must keep the marker, 0/1 dirty and
    // deleted flags, lastSynced=0 and its identity fields; when clean its whole frame must equal
    // the applied encoding, while a dirty row may differ elsewhere.
    return step.applied.values.all { encoded ->
        val frame = decodeDavCalendarKeptFrame(encoded)
        val row = present.singleOrNull { it.id.toString() == frame.values["_id"] } ?: return@all true
        row.get("sync_data3") == nativeStepMarker(request, step.stepId) &&
            row.get("dirty") in setOf("0", "1") &&
            row.get("deleted") in setOf("0", "1") &&
            row.get("lastSynced") == "0" &&
            davCalendarNativeIdentityFields
                .all { row.get(it) == frame.values[it] } &&
            (
                row.get("dirty") != "0" ||
                    encodeDavCalendarKeptFrame(davCalendarKeptFrame(inventory, row)) ==
                    encoded
                )
    }
}

/**
 * Turns the request's DISPATCHING step into an ordered change batch. The inventory revision must
 * equal the step's nativeVersion so the batch targets the inventory the step was planned from;
 * every path ends in checkDavCalendarBatchSize.
 */
suspend fun prepareDavDeviceCalendarKeptNativeChanges(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    inventory: DavDeviceCalendarInventory,
    originals: CalendarOriginalDocuments,
): List<DavCalendarChange> {
    val step = requireNotNull(request.nativeStep)
    require(
        step.state == DavDeviceOperationState.DISPATCHING &&
            inventory.revision == step.nativeVersion,
    )
    // Review steps need an open connection review at the checkpoint's generation and every before
    // frame to match its device row exactly.
    if (step.reviewStep) {
        require(
            calendarConnectionReview(binding) != null &&
                step.checkpoint.generation == binding.generation,
        )
        step.validate(request, binding)
        require(
            step.before.all { (_, encoded) ->
                val id = decodeDavCalendarKeptFrame(encoded).values["_id"]
                inventory.events
                    .singleOrNull { it.id.toString() == id }
                    ?.let { encodeDavCalendarKeptFrame(davCalendarKeptFrame(inventory, it)) == encoded } == true
            },
        )
        // With restoreRemote the snapshot is rebuilt from what the device holds now; otherwise the
        // checkpoint is used as is.
        val reviewSnapshot =
            if (step.restoreRemote) {
                davCalendarReviewObservedSnapshot(
                    binding,
                    request,
                    step.checkpoint,
                    inventory,
                    step.before,
                )
            } else {
                step.checkpoint
            }
        val metadata = prepareDavCalendarKeepMetadataChanges(
            binding = binding,
            request = request,
            snapshot = reviewSnapshot,
            marker = nativeStepMarker(request, step.stepId),
            before = inventory,
            originals = originals,
        )
        // Without restoreRemote the metadata changes are the whole batch.
        if (!step.restoreRemote) {
            return metadata
        }
        val restore = prepareDavCalendarRemoteRestorePlan(
            binding = binding,
            observed = reviewSnapshot,
            inventory = inventory,
            originals = originals,
        )
        // The stored step must equal the recomputed restore plan: same checkpoint, removes equal
        // to the before frames whose keys the plan removes, same reparented set, and creates
        // recomputed with master creation allowed.
        require(
            step.checkpoint == restore.snapshot &&
                step.removes == step.before.filterKeys(
                    restore.removes::contains,
                ) &&
                step.reparented == restore.reparented &&
                step.creates == davCalendarKeptInsertionTargets(
                    binding = binding,
                    request = request,
                    stepId = step.stepId,
                    logical = restore.creates,
                    projection = restore.projection,
                    inventory = inventory,
                    applied = step.applied,
                    pendingRemovalIds = step.removes.values
                        .mapTo(HashSet()) {
                            requireNotNull(decodeDavCalendarKeptFrame(it).values["_id"])
                        },
                    allowMasterCreation = true,
                    reparented = step.reparented,
                ),
        )
        // Only ASSERT entries of the metadata changes are kept, placed ahead of the mutations.
        return buildList {
            addAll(metadata.filter { it.kind == DavCalendarChangeKind.ASSERT })
            appendDavCalendarKeptNativeMutations(this, step, inventory)
        }.also(::checkDavCalendarBatchSize)
    }
    // Recompute the step against a view without it and require the same result.
    val expected = request.copy(nativeStep = null).let { viewed ->
        val viewBinding = binding.copy(
            calendarKeeps = binding.calendarKeeps.map {
                // The copy differs only in this request having nativeStep null, so the builders'
                // checks that reject a DISPATCHING step pass on recomputation.
                if (it.id == request.id) viewed else it
            },
        )
        // The builder follows the step: a recreation id goes to the recreation builder, remoteOnly
        // to the observed-change builder with the checkpoint's stored resource, anything else to
        // the push builder keyed by the step id.
        when {
            step.recreationOperationId.isNotEmpty() ->
                prepareDavCalendarRecreationNative(
                    viewBinding,
                    viewed,
                    step.recreationOperationId,
                    inventory,
                    originals,
                )

            step.remoteOnly ->
                prepareKeptObservedStep(
                    viewBinding,
                    request.id,
                    inventory,
                    CalDavResource(
                        step.checkpoint.resourceId,
                        step.checkpoint.remoteVersion,
                        originals.load(
                            step.checkpoint.remoteOriginal,
                        ).text,
                    ),
                    step.checkpoint.remoteOriginal,
                    originals,
                    step.stepId,
                    step.checkpoint.schemaVersion,
                )

            else -> prepareDavDeviceCalendarKeptNative(
                viewBinding,
                step.stepId,
                inventory,
                originals,
            )
        }
    }
    // Any difference in the step's frames, versions or checkpoint fails here, before any change is
    // built.
    require(step == expected)
    // single throws unless each before and retired frame has exactly one device row.
    val existing = (step.before.values + step.retired.values).map { frame ->
        val id = decodeDavCalendarKeptFrame(frame).values["_id"]
        inventory.events.single { it.id.toString() == id }
    }
    // _sync_id values expected for every before, absent and created key.
    val syncIds = (step.before.keys + step.absent.keys + step.creates.keys)
        .associateWith { davCalendarSyncId(binding.id, request.snapshot.resourceId, it) }
    // Counts existing rows already linked to this resource by sync_data or by one of those
    // _sync_id values.
    val identified = existing.count {
        (
            it.get("sync_data1") == binding.id &&
                it.get("sync_data2") == davCalendarResourceKey(request.snapshot.resourceId)
            ) ||
            syncIds.values.contains(it.get("_sync_id"))
    }
    // Order: batch assertions, row presence assertions, optional absence assertions, then the
    // mutations.
    return buildList {
        addAll(
            davCalendarBatchAssertions(
                binding,
                request.snapshot.resourceId,
                inventory,
                existing,
                syncIds,
                identified,
            ),
        )
        // Owners are existing rows, provider ids of the snapshot members and the _id of every
        // absent frame, which must be present.
        val owners = existing.map { it.id.toString() }.toSet() +
            davCalendarKeptMembers(binding, request.snapshot).values.map { it.providerId } +
            step.absent.values.map {
                requireNotNull(decodeDavCalendarKeptFrame(it).values["_id"])
            }
        addAll(
            davCalendarNativeRowPresenceAssertions(
                inventory.calendar.id,
                owners,
                existing,
            ),
        )
        // Acknowledgement steps also get the absent-resource assertions for this calendar and
        // these owners.
        if (step.sourceAbsenceAcknowledgement) {
            addAll(
                davCalendarAbsentNativeResourceAssertions(
                    inventory.calendar.id,
                    owners,
                ),
            )
        }
        appendDavCalendarKeptNativeMutations(this, step, inventory)
    }.also(::checkDavCalendarBatchSize)
}

/**
 * Without reparenting, delegates directly. With it, insertions are appended first so their
 * operation positions are known, and the inserted master's position becomes the back reference of
 * every reparented update.
 */
fun appendDavCalendarKeptNativeMutations(
    changes: MutableList<DavCalendarChange>,
    step: DavDeviceCalendarKeptNativeStep,
    inventory: DavDeviceCalendarInventory,
) {
    if (step.reparented.isEmpty()) {
        appendDavCalendarKeptNativeMutations(
            changes = changes,
            beforeFrames = step.before,
            appliedFrames = step.applied,
            removes = step.removes,
            retired = step.retired,
            creates = step.creates,
            inventory = inventory,
        )
        return
    }
    val insertReferences = appendDavCalendarKeptInsertions(
        changes,
        step.creates,
    )
    // requireNotNull demands a master among the creates whenever anything is reparented.
    val master = insertReferences.getValue(
        requireNotNull(
            davCalendarKeptInsertedMasterKey(
                step.creates,
            ),
        ),
    )
    // creates is empty because the insertions are already in the list.
    appendDavCalendarKeptNativeMutations(
        changes = changes,
        beforeFrames = step.before,
        appliedFrames = step.applied,
        removes = step.removes,
        retired = step.retired,
        creates = emptyMap(),
        inventory = inventory,
        reparented = step.reparented,
        insertedMasterOperation = master,
    )
}

/**
 * Appends, in order, one UPDATE per applied frame with child-table rewrites, then deletes for
 * removed and retired rows, then insertions. Every applied key must exist in beforeFrames.
 */
fun appendDavCalendarKeptNativeMutations(
    changes: MutableList<DavCalendarChange>,
    beforeFrames: Map<String, String>,
    appliedFrames: Map<String, String>,
    removes: Map<String, String>,
    retired: Map<String, String>,
    creates: Map<String, String>,
    inventory: DavDeviceCalendarInventory,
    reparented: Set<String> = emptySet(),
    insertedMasterOperation: Int? = null,
) {
    appliedFrames.forEach { (recordId, encoded) ->
        val old = decodeDavCalendarKeptFrame(beforeFrames.getValue(recordId))
        val updated = decodeDavCalendarKeptFrame(encoded)
        // The row is addressed by the before _id together with the calendar id, and the update
        // must hit exactly one row.
        val providerId = checkNotNull(old.values.getValue("_id"))
        val replaceOwner = recordId in reparented
        changes.add(
            DavCalendarChange(
                table = DavCalendarTable.EVENTS,
                kind = DavCalendarChangeKind.UPDATE,
                selection = "_id=? AND calendar_id=?",
                arguments = listOf(
                    providerId,
                    inventory.calendar.id.toString(),
                ),
                values = buildMap {
                    // Only changed, writable fields are written. Example: old {title=A, dirty=0},
                    // new {title=B, dirty=0, sync_data3=m} writes title and sync_data3 unless
                    // either is in the read-only set. The containsKey test also writes a key the
                    // old frame lacked even when its new value is null.
                    putAll(
                        updated.values.filterKeys {
                            it !in davCalendarProviderReadOnlyEventFields &&
                                (
                                    old.values[it] != updated.values[it] ||
                                        !old.values.containsKey(it)
                                    )
                        },
                    )
                    // A reparented row gets original_id cleared in values and filled through the
                    // back reference to the master insertion.
                    if (replaceOwner) put("original_id", null)
                },
                backReferences = buildMap {
                    if (replaceOwner) {
                        put("original_id", requireNotNull(insertedMasterOperation))
                    }
                },
                expectedCount = 1,
            ),
        )
        // Child tables are rewritten as a whole whenever they differ.
        mapOf(
            DavCalendarTable.ATTENDEES to (old.attendees to updated.attendees),
            DavCalendarTable.REMINDERS to (old.reminders to updated.reminders),
            DavCalendarTable.PROPERTIES to (old.properties to updated.properties),
        ).forEach { (table, rows) ->
            if (rows.first != rows.second) {
                // Before an attendee rewrite, the own-status reset for the calendar's ownerAccount
                // (empty when unset) is appended.
                if (table == DavCalendarTable.ATTENDEES) {
                    appendDavCalendarOwnStatusReset(
                        changes,
                        inventory,
                        providerId,
                        inventory.calendar.get("ownerAccount").orEmpty(),
                    )
                }
                // Every child row of the event is deleted, then each new row is inserted with
                // event_id set to the provider id.
                changes.add(
                    DavCalendarChange(
                        table = table,
                        kind = DavCalendarChangeKind.DELETE,
                        selection = "event_id=?",
                        arguments = listOf(providerId),
                    ),
                )
                rows.second.forEach { child ->
                    changes.add(
                        DavCalendarChange(
                            table = table,
                            kind = DavCalendarChangeKind.INSERT,
                            values = child + ("event_id" to providerId),
                        ),
                    )
                }
            }
        }
    }
    // Rows are deleted by provider id, and only those still in the inventory.
    val removedIds = (removes.values + retired.values)
        .map { decodeDavCalendarKeptFrame(it).values["_id"] }
        .toSet()
    changes.addAll(
        davCalendarDeleteRows(
            inventory,
            inventory.events.filter { it.id.toString() in removedIds },
        ),
    )
    // Insertions come last, so updates and deletes precede them in the non-reparented case.
    appendDavCalendarKeptInsertions(
        changes,
        creates,
    )
    checkDavCalendarBatchSize(changes)
}

/**
 * Accepts a binding change only when it is the next revision, alters exactly one kept request, and
 * moves that request's nativeStep into a journaled state by that state's rules; any failure gives
 * false.
 */
fun davCalendarKeptNativeTransition(
    before: DavDeviceBinding,
    after: DavDeviceBinding,
): Boolean = runCatching {
    // Everything but revision and calendarKeeps must be equal, revision must rise by exactly one
    // and the request count must stay the same.
    require(
        after ==
            before.copy(
                revision = before.revision + 1,
                calendarKeeps = after.calendarKeeps,
            ) &&
            before.calendarKeeps.size == after.calendarKeeps.size,
    )
    // Requests are paired by position; single fails unless exactly one pair differs, so a
    // reordering counts as several changes.
    val (old, next) = before.calendarKeeps.zip(after.calendarKeeps).filter {
        it.first != it.second
    }.single()
    val step = requireNotNull(next.nativeStep)
    when (step.state) {
        DavDeviceOperationState.DISPATCHING -> {
            // Entering DISPATCHING follows the builder's phase rules: recreation in SWITCHING or
            // STOPPING at the current generation with a known recreation, reconnect update at no
            // higher a generation, ordinary steps while ACTIVE at the request's generation, review
            // at the review's generation. Only nativeStep may change, and requestVersion must
            // equal the old request's push version.
            require(
                (
                    if (step.recreationOperationId.isNotEmpty()) {
                        before.phase in setOf(
                            DavDevicePhase.SWITCHING,
                            DavDevicePhase.STOPPING,
                        ) &&
                            step.checkpoint.generation == before.generation &&
                            davCalendarKnownRecreation(
                                before,
                                step.recreationOperationId,
                            ) != null
                    } else if (!step.reviewStep) {
                        val operation = before.operations.singleOrNull { it.id == step.stepId }
                        if (
                            operation != null &&
                            davCalendarReconnectUpdateOperation(before, operation)
                        ) {
                            before.phase in setOf(
                                DavDevicePhase.SWITCHING,
                                DavDevicePhase.STOPPING,
                            ) &&
                                step.checkpoint.generation <= before.generation
                        } else {
                            before.phase == DavDevicePhase.ACTIVE &&
                                before.generation == old.snapshot.generation
                        }
                    } else {
                        calendarConnectionReview(before) != null &&
                            step.checkpoint.generation == before.generation
                    }
                    ) &&
                    old.nativeStep?.state != DavDeviceOperationState.DISPATCHING &&
                    next == old.copy(nativeStep = step) &&
                    davCalendarKeepPushVersion(old) == step.requestVersion &&
                    step.stepId !in old.completedTransfers,
            )
        }

        DavDeviceOperationState.CONFIRMED -> {
            val active = requireNotNull(old.nativeStep)
            // Confirmation may change only created on the step; the request takes the accepted
            // snapshot, the step's nativeVersion, the step id in completedTransfers and a
            // 64-character lowercase hex confirmedVersion. nativeReminderIds may take any value
            // but are checked next.
            require(
                active.state == DavDeviceOperationState.DISPATCHING &&
                    step == active.copy(
                        state = DavDeviceOperationState.CONFIRMED,
                        created = step.created,
                    ) &&
                    next.confirmedVersion.matches(Regex("[a-f0-9]{64}")) &&
                    next == old.copy(
                        snapshot = step.acceptedSnapshot(),
                        nativeVersion = active.nativeVersion,
                        confirmedVersion = next.confirmedVersion,
                        completedTransfers = old.completedTransfers +
                            active.stepId,
                        nativeStep = step,
                        nativeReminderIds = next.nativeReminderIds,
                    ),
            )
            validateDavCalendarReminderIdentities(
                step.acceptedSnapshot(),
                next.nativeReminderIds,
            )
        }

        // NOT_APPLIED only flips the dispatching step's state and changes nothing else.
        DavDeviceOperationState.NOT_APPLIED -> {
            require(
                old.nativeStep?.state == DavDeviceOperationState.DISPATCHING &&
                    next == old.copy(
                        nativeStep = old.nativeStep?.copy(
                            state = DavDeviceOperationState.NOT_APPLIED,
                        ),
                    ),
            )
        }

        else -> error("Unjournaled native state")
    }
    // Every accepted transition must also pass the step's own validation against the new request
    // and binding.
    step.validate(next, after)
    true
}.getOrDefault(false)
