/*
 * Deletes a calendar resource on a device and reports the outcome as a receipt. execute reads an
 * inventory snapshot, checks the source, prepares the delete, applies it through native
 * transactions and confirms the result from the returned inventory. inspect confirms the delete
 * from a fresh native inventory without applying anything.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

class DavDeviceCalendarDeleteExecutor(
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents,
    private val native: DavDeviceCalendarNativeTransactions,
    // Without a source check every deletion is refused.
    private val validateSource: suspend (DavDeviceBinding, DavDeviceOperation) -> Unit = { _, _ ->
        check(false) { "No deletion source proof" }
    },
) : DavDeviceExecutor {
    override suspend fun execute(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
    ): DavDeviceReceipt {
        // deletePayload runs outside both runCatching blocks, so any exception it throws
        // propagates instead of becoming a receipt.
        val payload = deletePayload(binding, operation)
        val preparedOrNull =
            runCatching {
                // The inventory is read before the source check, and this one snapshot goes to
                // preparation and later to native.apply.
                val before = contents.inventory(binding)
                // With the default validator, check(false) throws IllegalStateException, which
                // maps below to NotApplied("device.calendar.sync_unavailable").
                validateSource(binding, operation)
                before to prepareDavDeviceCalendarDelete(binding, operation, before, originals)
            }.getOrElse { throwable ->
                if (throwable is CancellationException) throw throwable
                // CancellationException is rethrown above so cancellation is not turned into a
                // receipt. Any other Exception becomes a NotApplied code, and non-Exception
                // throwables such as Errors propagate.
                return when (throwable) {
                    is DavDeviceCalendarWritePreconditionChanged ->
                        DavDeviceReceipt.NotApplied("device.calendar.version_changed")
                    is DavDeviceCalendarSourceChanged,
                    is DavDeviceBindingChanged,
                    -> DavDeviceReceipt.NotApplied("device.calendar.source_changed")
                    is DavDeviceCalendarBaselineUnavailable ->
                        DavDeviceReceipt.NotApplied("device.calendar.local_changes_pending")
                    is DavDeviceCalendarProjectionUnsupported ->
                        DavDeviceReceipt.NotApplied("device.calendar.projection.${throwable.code}")
                    is Exception -> DavDeviceReceipt.NotApplied("device.calendar.sync_unavailable")
                    else -> throw throwable
                }
            }
        val observed =
            runCatching {
                // During apply, only the version-changed and rolled-back failures become receipts;
                // every other failure propagates.
                native.apply(binding, preparedOrNull.first, preparedOrNull.second)
            }.getOrElse { throwable ->
                return when (throwable) {
                    is DavDeviceCalendarWritePreconditionChanged ->
                        DavDeviceReceipt.NotApplied("device.calendar.version_changed")
                    is DavDeviceCalendarWriteRolledBack ->
                        DavDeviceReceipt.NotApplied("device.calendar.native_rollback")
                    else -> throw throwable
                }
            }
        // A failed confirmation throws IllegalStateException, which is not caught here.
        check(observeDavDeviceCalendarDelete(binding, operation, observed))
        return DavDeviceReceipt.CalendarResourceDeleted(payload.resourceId)
    }

    override suspend fun inspect(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
    ): DavDeviceReceipt? {
        val payload = deletePayload(binding, operation)
        val original = payload.original
        // The loaded value is unused; any exception from loading propagates.
        originals.load(original)
        val inventory = native.inspect(binding)
        return when (observeDavDeviceCalendarDelete(binding, operation, inventory)) {
            true -> DavDeviceReceipt.CalendarResourceDeleted(payload.resourceId)
            // Null means the delete is not observed in the inventory.
            false -> null
        }
    }
}
