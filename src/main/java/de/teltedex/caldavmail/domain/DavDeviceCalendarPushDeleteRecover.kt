/*
 * Re-enters one push-delete operation of a binding. If that operation is already CONFIRMED, it
 * checks the stored payload and reports completion with the current binding. Otherwise it hands
 * the operation back to delete.progress with false.
 */
package de.teltedex.caldavmail.domain

private class DavDeviceCalendarPushDeleteRecover(
    private val delete: DavDeviceCalendarPushDelete,
    private val id: String,
    private val opId: String
) : suspend () -> DavDeviceCalendarPushDeleteResult {
    override suspend operator fun invoke(): DavDeviceCalendarPushDeleteResult {
        val binding = delete.current(id)
        // single throws if no operation, or more than one, has this opId.
        val operation = binding.operations.single { it.id == opId }
        return if (operation.state == DavDeviceOperationState.CONFIRMED) {
            val payload = DavDeviceCalendarPushDeletePayload.decode(operation.payloadReference)
            // A confirmed operation counts as done only if it is a PUSH_DELETE whose payload
            // matches the binding's source, marks the server copy gone and has a confirmed native
            // state. Otherwise require throws.
            require(operation.kind == DavDeviceOperationKind.PUSH_DELETE && payload.native.source == binding.source && payload.serverGone && payload.nativeState == DavDeviceOperationState.CONFIRMED)
            DavDeviceCalendarPushDeleteResult.Completed(binding)
        } else delete.progress(id, opId, false)
    }
}
