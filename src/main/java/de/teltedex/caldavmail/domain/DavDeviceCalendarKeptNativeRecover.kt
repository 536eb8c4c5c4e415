/*
 * Finishes a kept request left in DISPATCHING, using a fresh native inspection of the binding.
 */
package de.teltedex.caldavmail.domain

internal suspend fun DavDeviceCalendarKeptNative.recoverObservedBinding(
    id: String,
    requestId: String,
): DavDeviceBinding {
    val binding = requireNotNull(bindings.get(id))
    require(binding.source.deviceKey == deviceKey)
    val request =
        binding.calendarKeeps.single { candidate ->
            candidate.id == requestId
        }
    // A missing native step also returns the binding unchanged.
    if (request.nativeStep?.state != DavDeviceOperationState.DISPATCHING) {
        return binding
    }
    return finish(
        bindingId = id,
        transition = request,
        after = native.inspect(binding),
    )
}
