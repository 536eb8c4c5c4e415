/*
 * Acknowledges one recreation transfer of a device binding. It either prepares and dispatches a
 * native recreation step, or, when a step is already dispatching, checks that the step belongs to
 * this operation, inspects the native side and finishes the request.
 */
package de.teltedex.caldavmail.domain

internal class AcknowledgeRecreationLambda(
    private val owner: DavDeviceCalendarKeptNative,
    private val id: String,
    private val operationId: String,
) {
    suspend operator fun invoke(): DavDeviceBinding {
        val binding = requireNotNull(owner.bindings.get(id))
        require(binding.source.deviceKey == owner.deviceKey)

        val p = requireNotNull(davCalendarKnownRecreation(binding, operationId))
        // single throws unless exactly one keep matches the recreation's request id.
        val request = binding.calendarKeeps.single { it.id == p.recreation!!.requestId }

        // Repeated acknowledgement of a completed transfer returns the binding without doing any
        // work.
        if (request.completedTransfers.contains(operationId)) {
            return binding
        }

        val nativeStep = request.nativeStep
        if (nativeStep == null || nativeStep.state != DavDeviceOperationState.DISPATCHING) {
            val before = owner.contents.inventory(binding)
            val documents = owner.originals
            val result = prepareDavCalendarRecreationNative(
                binding,
                request,
                operationId,
                before,
                documents,
            )
            return owner.dispatch(binding, request, result, before) {}
        }

        // A native step is already dispatching: inspect its outcome and finish it.
        require(nativeStep.stepId == operationId)
        val inventory = owner.native.inspect(binding)
        return owner.finish(id, request, inventory)
    }
}
