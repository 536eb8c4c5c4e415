/*
 * Wraps the controller's sourceCheckpoint as a function value that passes the binding and
 * operation straight through.
 */
package de.teltedex.caldavmail.domain

private class DavDeviceCalendarDirectionControllerResumeExecutorFunction(private val controller: DavDeviceCalendarDirectionController) : suspend (DavDeviceBinding, DavDeviceOperation) -> Unit {
    override suspend fun invoke(current: DavDeviceBinding, operation: DavDeviceOperation) {
        controller.sourceCheckpoint(current, operation)
    }
}
