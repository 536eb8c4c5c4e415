package de.teltedex.caldavmail.domain

/** Executes one device calendar-write operation. */
class DavDeviceCalendarExecutor(
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val writer: DavDeviceCalendarWriter = defaultDavDeviceCalendarWriter(),
    private val validateSource: suspend () -> Unit = {},
) : DavDeviceExecutor {
    override suspend fun execute(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
    ): DavDeviceReceipt {
        val batch = try {
            val projection = loadDavDeviceCalendarWriteProjection(operation, originals)
            validateDavCalendarWriteIdentity(binding, operation, projection)
            // Dispatchability is tested as if the operation were already PREPARED, whatever its
            // stored state; a failure throws out of execute uncaught.
            require(operation.copy(state = DavDeviceOperationState.PREPARED).canDispatch(binding))
            if (!sourceIsCurrent()) {
                return DavDeviceReceipt.NotApplied("device.calendar.source_changed")
            }
            val current = contents.inventory(binding)
            // A revision differing from the one the operation expected means the calendar moved
            // on, so nothing is written.
            if (current.revision != operation.expectedProviderVersion) {
                return DavDeviceReceipt.NotApplied("device.calendar.version_changed")
            }
            prepareDavDeviceCalendarBatch(binding, operation, projection, current)
        } catch (_: DavDeviceCalendarWritePreconditionChanged) {
            return DavDeviceReceipt.NotApplied("device.calendar.version_changed")
        } catch (e: DavDeviceCalendarProjectionUnsupported) {
            return DavDeviceReceipt.NotApplied("device.calendar.projection.${e.code}")
        }
        // Checked again after the inventory read and batch preparation, so a source change during
        // those suspending steps is reported as not applied instead of being written.
        if (!sourceIsCurrent()) {
            return DavDeviceReceipt.NotApplied("device.calendar.source_changed")
        }
        return try {
            receipt(writer.apply(batch))
        } catch (_: DavDeviceCalendarWriteRolledBack) {
            DavDeviceReceipt.NotApplied("device.calendar.batch_rolled_back")
        } catch (_: DavDeviceCalendarWritePreconditionChanged) {
            DavDeviceReceipt.NotApplied("device.calendar.version_changed")
        }
    }

    // Re-checks identity but not the source or revision; returns null when the writer reports no
    // resource.
    override suspend fun inspect(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
    ): DavDeviceReceipt? {
        val projection = loadDavDeviceCalendarWriteProjection(operation, originals)
        validateDavCalendarWriteIdentity(binding, operation, projection)
        return writer.inspect(binding, operation, projection)?.let(::receipt)
    }

    private fun receipt(result: DavDeviceCalendarWrittenResource): DavDeviceReceipt.CalendarResourceUpserted =
        DavDeviceReceipt.CalendarResourceUpserted(result.resourceId, result.mappings)

    // A changed binding or calendar source counts as "not current" instead of failing.
    private suspend fun sourceIsCurrent(): Boolean = try {
        validateSource()
        true
    } catch (_: DavDeviceBindingChanged) {
        false
    } catch (_: DavDeviceCalendarSourceChanged) {
        false
    }
}
