package de.teltedex.caldavmail.domain

/**
 * The check every remote call of a device operation is bracketed by: the binding is read again
 * and must still hold this operation under the same source and account; a write (pushActive)
 * also needs a phase and direction that allow the device to change the server. An administrative
 * delete skips the write rules but not a newer operation generation.
 */
internal suspend fun invokeSuspendCheckpoint(
    source: DavDeviceCalendarSourceReader,
    bindingId: String,
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
    operationSource: DavDeviceSource,
    account: AccountDraft,
    pushActive: Boolean,
    administrativeDelete: Boolean = false,
) {
    val current = source.bindings.get(bindingId) ?: throw DavDeviceBindingChanged()
    if (
        current.source != binding.source ||
        (davCalendarExplicitReviewSource(current, operation) ?: current.calendarConnectionSource()) != operationSource ||
        current.operations.singleOrNull { it.id == operation.id } != operation ||
        current.phase !in setOf(DavDevicePhase.ACTIVE, DavDevicePhase.STOPPING, DavDevicePhase.SWITCHING)
    ) {
        throw DavDeviceBindingChanged()
    }
    if (pushActive && !administrativeDelete) {
        val mutationAllowed = when {
            davCalendarRecreationOperation(current, operation) -> davCalendarRecreationCanWrite(current, operation)
            davCalendarReconnectCreateOperation(current, operation) -> davCalendarReconnectCreateCanWrite(current, operation)
            davCalendarReconnectUpdateOperation(current, operation) -> davCalendarReconnectUpdateCanWrite(current, operation)
            else -> current.phase == DavDevicePhase.ACTIVE &&
                current.generation == operation.generation &&
                current.direction != DavDeviceDirection.DAV_TO_DEVICE
        }
        if (!mutationAllowed) throw DavDeviceBindingChanged()
    }
    if (administrativeDelete && current.generation < operation.generation) throw DavDeviceBindingChanged()
    if (source.account(current, operationSource) != account) throw DavDeviceCalendarSourceChanged()
}
