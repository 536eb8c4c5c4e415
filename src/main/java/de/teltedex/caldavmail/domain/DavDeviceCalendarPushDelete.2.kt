/*
 * Decides whether a change to a user-made calendar PUSH_DELETE operation is a legal step, and
 * whether such an operation has settled without reaching the server. The transition check compares
 * the old and next operations, then decodes both payloads and compares them. The server side is
 * marked gone first, and only after that can the native delete move between its states. Every rule
 * is a require inside runCatching, so any broken rule or undecodable payload yields false instead
 * of throwing.
 */
package de.teltedex.caldavmail.domain

fun davCalendarPushDeleteTransition(
    binding: DavDeviceBinding,
    old: DavDeviceOperation,
    next: DavDeviceOperation,
): Boolean = runCatching {
    // Between the two operations only payloadReference and state may differ, and the next state
    // must be DISPATCHING or CONFIRMED.
    require(binding.source.kind == DavDeviceKind.CALENDAR &&
        old.kind == DavDeviceOperationKind.PUSH_DELETE &&
        old.origin == DavDeviceOperationOrigin.USER_CHANGE &&
        old.state == DavDeviceOperationState.DISPATCHING &&
        next.state in setOf(DavDeviceOperationState.DISPATCHING, DavDeviceOperationState.CONFIRMED) &&
        old.copy(payloadReference = next.payloadReference, state = next.state) == next)
    val before = DavDeviceCalendarPushDeletePayload.decode(old.payloadReference)
    val after = DavDeviceCalendarPushDeletePayload.decode(next.payloadReference)
    // The decoded payloads may differ only in serverGone, nativeState and nativeVersion, and the
    // payload must belong to the binding's source.
    require(before.native.source == binding.source &&
        after.copy(
            serverGone = before.serverGone,
            nativeState = before.nativeState,
            nativeVersion = before.nativeVersion
        ) == before)
    // While the server copy still exists, the only legal step flips serverGone to true, keeps the
    // native fields unchanged, and leaves the operation DISPATCHING.
    if (!before.serverGone) {
        require(after == before.copy(serverGone = true) &&
            next.state == DavDeviceOperationState.DISPATCHING)
    } else {
        require(after.serverGone)
        // Allowed native steps: PREPARED or NOT_APPLIED to DISPATCHING, DISPATCHING to NOT_APPLIED
        // with the version unchanged, and any state except CONFIRMED to CONFIRMED; for example
        // CONFIRMED to CONFIRMED is rejected.
        val validState = when (after.nativeState) {
            DavDeviceOperationState.DISPATCHING ->
                before.nativeState in
                    setOf(DavDeviceOperationState.PREPARED, DavDeviceOperationState.NOT_APPLIED)
            DavDeviceOperationState.NOT_APPLIED ->
                before.nativeState == DavDeviceOperationState.DISPATCHING &&
                    after.nativeVersion == before.nativeVersion
            DavDeviceOperationState.CONFIRMED ->
                before.nativeState != DavDeviceOperationState.CONFIRMED
            else -> false
        }
        require(validState)
        // The operation is CONFIRMED exactly when the native delete is.
        require((next.state == DavDeviceOperationState.CONFIRMED) ==
            (after.nativeState == DavDeviceOperationState.CONFIRMED))
    }
}.isSuccess

fun davCalendarPushDeleteSettled(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): Boolean = operation.kind == DavDeviceOperationKind.PUSH_DELETE &&
    operation.state == DavDeviceOperationState.NOT_APPLIED &&
    runCatching {
        // A decode failure counts as not settled, because getOrDefault turns it into false.
        DavDeviceCalendarPushDeletePayload.decode(operation.payloadReference).let {
            it.native.source == binding.source && !it.serverGone
        }
    }.getOrDefault(false)
