/*
 * Carries out and confirms an administrative calendar direction change for a device binding.
 * execute validates the operation, checks the source, compares the inventory revision with the
 * expected provider version, prepares a batch, checks the source again and writes the batch
 * through configuration. Detected changes and rollbacks become NotApplied receipts with reason
 * codes, while other exceptions propagate. inspect reads the configuration back and returns a
 * receipt only when the new direction is observed, and execute uses it to confirm its own write.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarDirectionExecutor(
    private val contents: DavDeviceCalendarContents,
    private val configuration: DavDeviceCalendarConfiguration,
    private val validateSource: suspend (DavDeviceBinding, DavDeviceOperation) -> Unit,
) : DavDeviceExecutor {
    /**
     * Throws IllegalArgumentException unless the operation belongs to this calendar binding, is a
     * dispatching administrative configure-calendar change, and carries a payload built against
     * the binding's current source and direction.
     */
    private fun validate(binding: DavDeviceBinding, op: DavDeviceOperation) {
        require(
            binding.source.kind == DavDeviceKind.CALENDAR &&
                op in binding.operations &&
                op.state == DavDeviceOperationState.DISPATCHING &&
                op.kind == DavDeviceOperationKind.CONFIGURE_CALENDAR &&
                op.origin == DavDeviceOperationOrigin.ADMINISTRATION,
        )
        val payload = DavDeviceCalendarDirectionPayload.decode(op.payloadReference)
        require(payload.source == binding.source && payload.previous == binding.direction)
    }

    override suspend fun execute(binding: DavDeviceBinding, operation: DavDeviceOperation): DavDeviceReceipt {
        validate(binding, operation)
        val batch = try {
            validateSource(binding, operation)
            val before = contents.inventory(binding)
            // A revision mismatch means the calendar changed since the operation was reviewed, so
            // nothing is written.
            if (before.revision != operation.expectedProviderVersion) {
                return DavDeviceReceipt.NotApplied("device.calendar.version_changed")
            }
            prepareDavDeviceCalendarDirectionBatch(binding, operation, before)
        } catch (_: DavDeviceBindingChanged) {
            return DavDeviceReceipt.NotApplied("device.calendar.source_changed")
        } catch (_: DavDeviceCalendarSourceChanged) {
            return DavDeviceReceipt.NotApplied("device.calendar.source_changed")
        } catch (unsupported: DavDeviceCalendarProjectionUnsupported) {
            // The exception's code becomes part of the reason, so each unsupported projection case
            // keeps its own receipt.
            return DavDeviceReceipt.NotApplied("device.calendar.${unsupported.code}")
        }

        // The source is checked again right before writing.
        try {
            validateSource(binding, operation)
        } catch (_: DavDeviceBindingChanged) {
            return DavDeviceReceipt.NotApplied("device.calendar.source_changed")
        } catch (_: DavDeviceCalendarSourceChanged) {
            return DavDeviceReceipt.NotApplied("device.calendar.source_changed")
        }
        try {
            configuration.changeDirection(batch)
        } catch (_: DavDeviceCalendarWritePreconditionChanged) {
            return DavDeviceReceipt.NotApplied("device.calendar.version_changed")
        } catch (_: DavDeviceCalendarWriteRolledBack) {
            return DavDeviceReceipt.NotApplied("device.calendar.batch_rolled_back")
        }
        // A write that completes but cannot be read back as applied is an error, not a NotApplied
        // receipt.
        return inspect(binding, operation) ?: error("device.calendar.direction.result_unconfirmed")
    }

    override suspend fun inspect(binding: DavDeviceBinding, operation: DavDeviceOperation): DavDeviceReceipt? {
        validate(binding, operation)
        val state = configuration.read(binding, checkNotNull(binding.provider))
        // Returns null whenever the read state does not show the requested direction.
        return if (davCalendarDirectionObserved(binding, operation, state)) {
            DavDeviceReceipt.CalendarDirectionConfigured(davCalendarDirectionMarker(binding, operation))
        } else {
            null
        }
    }
}
