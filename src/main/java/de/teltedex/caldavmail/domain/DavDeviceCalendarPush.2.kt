/*
 * Checks that a confirmation left everything unchanged except the state, the payload reference,
 * and a newly added push result.
 */
package de.teltedex.caldavmail.domain

// True when a dispatched calendar upsert was confirmed and only the push result was added to its payload.
internal fun davCalendarPushResultTransition(
    binding: DavDeviceBinding,
    before: DavDeviceOperation,
    after: DavDeviceOperation,
): Boolean {
    // Copying before with after's payloadReference and state must give after exactly, so a change
    // to any other field returns false.
    if (
        binding.source.kind != DavDeviceKind.CALENDAR ||
        before.kind != DavDeviceOperationKind.PUSH_UPSERT ||
        (
            before.origin != DavDeviceOperationOrigin.USER_CHANGE &&
                !davCalendarReconnectUpdateOperation(binding, before)
        ) ||
        before.state != DavDeviceOperationState.DISPATCHING ||
        after.state != DavDeviceOperationState.CONFIRMED ||
        before.copy(payloadReference = after.payloadReference, state = after.state) != after
    ) {
        return false
    }
    // A payload that cannot be decoded returns false instead of throwing.
    val previous = runCatching { DavDeviceCalendarPushPayload.decode(before.payloadReference) }
        .getOrElse { return false }
    val current = runCatching { DavDeviceCalendarPushPayload.decode(after.payloadReference) }
        .getOrElse { return false }
    // Re-encoding current with result set to null and resultVersion emptied must reproduce
    // before's payload string exactly, so no other payload field may differ.
    return previous.source == binding.source &&
        previous.result == null &&
        current.result != null &&
        current.copy(result = null, resultVersion = "").encode() == before.payloadReference
}
