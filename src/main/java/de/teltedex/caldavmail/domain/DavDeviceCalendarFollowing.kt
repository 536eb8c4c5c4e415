package de.teltedex.caldavmail.domain

fun davCalendarFollowingInactive(
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
): Boolean {
    if (op.kind != DavDeviceOperationKind.PUSH_FOLLOWING) return false
    // A payload that fails to decode counts as active, never inactive.
    return runCatching {
        val p = DavCalendarFollowingPayload.decode(op.payloadReference)
        // Inactive only for the same source, and either suspended at READY or not applied after
        // REJECTED or COMPENSATED.
        p.intent.source == binding.source && ((op.state == DavDeviceOperationState.SUSPENDED &&
            p.phase == DavCalendarFollowingPhase.READY) ||
            (op.state == DavDeviceOperationState.NOT_APPLIED &&
                p.phase in setOf(
                    DavCalendarFollowingPhase.REJECTED,
                    DavCalendarFollowingPhase.COMPENSATED)))
    }.getOrDefault(false)
}

/**
 * Decode failures are not caught here, unlike in davCalendarFollowingInactive.
 */
fun davCalendarFollowingPendingReason(op: DavDeviceOperation): String =
    when (DavCalendarFollowingPayload.decode(op.payloadReference).phase) {
        DavCalendarFollowingPhase.UPDATED, DavCalendarFollowingPhase.CLAIM_REJECTED ->
            "device.calendar.native_confirmation_pending"
        DavCalendarFollowingPhase.CREATED, DavCalendarFollowingPhase.UPDATE_REJECTED ->
            "device.calendar.following_compensation_pending"
        else -> "device.calendar.unknown_outcome"
    }
