/*
 * Confirms a proposed calendar binding by rechecking it against the stored binding, then
 * dispatching a new native step. Local frames are re-encoded from the proposal's native events as
 * the before state. An optional remote-restore plan supplies the checkpoint, removals and
 * creations, and the step is dispatched in the DISPATCHING state.
 */
package de.teltedex.caldavmail.domain

internal suspend fun DavDeviceCalendarKeptNative.confirmAcceptedBinding(
    proposal: DavCalendarPresenceProposal,
    restoreRemote: Boolean,
): DavDeviceBinding {
    proposal.revalidate()
    val binding = requireNotNull(bindings[proposal.binding.id])
    // Any difference between the stored and proposed binding, or a binding from another device
    // key, raises DavDeviceBindingChanged before anything is built.
    if (binding != proposal.binding || binding.source.deviceKey != deviceKey) {
        throw DavDeviceBindingChanged()
    }
    require(calendarConnectionReview(binding) != null)
    // single throws unless exactly one keep request matches the snapshot's resource id.
    val request = binding.calendarKeeps.single {
        it.snapshot.resourceId == proposal.snapshot.resourceId
    }
    // The request must be confirmed and must not already have a native step being dispatched.
    require(request.state == DavDeviceOperationState.CONFIRMED &&
        request.nativeStep?.state != DavDeviceOperationState.DISPATCHING)
    val stepId = newCalendarRecordId()
    // Each frame's "_id" must match exactly one native event id, otherwise single throws.
    val before = proposal.snapshot.localFrames.mapValues { (_, encoded) ->
        val rowId = decodeDavCalendarKeptFrame(encoded).values["_id"] as String?
        val row = proposal.native.events.single { it.id.toString() == rowId }
        encodeDavCalendarKeptFrame(davCalendarKeptFrame(proposal.native, row))
    }
    val plan = if (restoreRemote) {
        prepareDavCalendarRemoteRestorePlan(
            binding,
            proposal.snapshot,
            proposal.native,
            originals,
        )
    } else {
        null
    }
    val checkpoint = plan?.snapshot ?: proposal.snapshot
    // Metadata targets come from the checkpoint frames when restoring and from the re-encoded
    // before frames otherwise.
    val applied = metadataAcceptanceTargets(
        if (restoreRemote) checkpoint.localFrames else before,
        nativeStepMarker(request, stepId),
    )
    // Without a plan, both removes and creates end up empty.
    val removes = before.filterKeys { key -> key in plan?.removes.orEmpty() }
    val creates = plan?.let {
        val removedIds = removes.values.mapTo(HashSet()) { frame ->
            requireNotNull(decodeDavCalendarKeptFrame(frame).values["_id"]) as String
        }
        davCalendarKeptInsertionTargets(
            binding,
            request,
            stepId,
            it.creates,
            it.projection,
            proposal.native,
            applied,
            removedIds,
            true,
            it.reparented,
        )
    }.orEmpty()
    val step = DavDeviceCalendarKeptNativeStep(
        stepId = stepId,
        requestVersion = davCalendarKeepPushVersion(request),
        state = DavDeviceOperationState.DISPATCHING,
        nativeVersion = proposal.native.revision,
        before = before,
        applied = applied,
        checkpoint = checkpoint,
        remoteOnly = true,
        creates = creates,
        removes = removes,
        metadataAcceptance = !restoreRemote,
        restoreRemote = restoreRemote,
        reparented = plan?.reparented.orEmpty(),
    )
    val checkSource = source.localCheckpoint(binding.id, binding.generation)
    return dispatch(binding, request, step, proposal.native, checkSource)
}
