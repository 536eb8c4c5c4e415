package de.teltedex.caldavmail.domain

/**
 * Revalidates the calendar identity before every administrative write; if the binding or the
 * calendar source changed, the operation is reported as not applied instead of being executed.
 */
class DavDeviceCalendarGuardedExecutor(
    private val identity: DavDeviceCalendarIdentity,
    private val administration: DavDeviceContainerExecutor,
) : DavDeviceExecutor {
    /**
     * Inspection is delegated without revalidation; only execute is guarded.
     */
    override suspend fun inspect(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
    ): DavDeviceReceipt? = administration.inspect(binding, operation)

    override suspend fun execute(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
    ): DavDeviceReceipt {
        // Both change exceptions map to the same not-applied code; any other failure from
        // revalidate propagates to the caller.
        try {
            identity.revalidate()
        } catch (_: DavDeviceBindingChanged) {
            return DavDeviceReceipt.NotApplied("device.calendar.source_changed")
        } catch (_: DavDeviceCalendarSourceChanged) {
            return DavDeviceReceipt.NotApplied("device.calendar.source_changed")
        }
        return administration.execute(binding, operation)
    }
}
