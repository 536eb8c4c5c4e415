/*
 * Confirms one push on a device binding. If that push is already in the keep request's completed
 * transfers, the binding is returned unchanged. A native step already dispatching for this push is
 * finished from the native inventory. Otherwise originals are loaded, a native step is prepared
 * and dispatched with a checkpoint callback.
 */
package de.teltedex.caldavmail.domain

internal suspend fun DavDeviceCalendarKeptNative.confirmBinding(
    id: String,
    pushId: String,
): DavDeviceBinding {
    val binding = requireNotNull(bindings.get(id))
    // Rejects a binding whose source belongs to another device.
    require(binding.source.deviceKey == deviceKey)
    // `single` throws unless exactly one operation carries pushId.
    val payload = DavDeviceCalendarPushPayload.decode(
        binding.operations.single { it.id == pushId }.payloadReference,
    )
    require(payload.reply?.handoffPending != true) {
        "device.calendar.reply_handoff_pending"
    }
    val request = binding.calendarKeeps.single { it.id == payload.keepRequestId }
    if (pushId in request.completedTransfers) return binding
    // Only the push that owns the in-flight step may resume it, and it is not prepared again.
    if (request.nativeStep?.state == DavDeviceOperationState.DISPATCHING) {
        require(request.nativeStep!!.stepId == pushId)
        val inventory = native.inspect(binding)
        return finish(id, request, inventory)
    }
    // Reviews skip the local checkpoint; otherwise the source supplies the check.
    val checkSource: suspend () -> Unit = if (payload.reviewParentId.isNotEmpty()) {
        {}
    } else {
        // The call runs here, and the function it returns becomes the check.
        source.localCheckpoint(id, binding.generation)
    }
    val inventory = contents.inventory(binding)
    // Both the snapshot original and the confirmed result are loaded before the native step is prepared.
    originals.load(request.snapshot.remoteOriginal)
    originals.load(
        payload.result ?: throw IllegalArgumentException("Required value was null."),
    )
    val step = prepareDavDeviceCalendarKeptNative(
        binding, pushId, inventory, originals,
    )
    return dispatch(
        binding,
        request,
        step,
        inventory,
        checkSource,
    )
}
