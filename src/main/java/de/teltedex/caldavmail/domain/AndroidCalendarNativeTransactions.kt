/*
 * Applies batched changes to the Android calendar provider and reads back the bound calendar's
 * inventory, with every call serialized by one mutex on the IO dispatcher. Each call first checks
 * that the binding is owned by this device and has calendar permission. Writes use an optimistic
 * revision check. Each change becomes a ContentProviderOperation against a sync-adapter URI scoped
 * to the binding's account, and the whole list is applied as a single batch. The inventory read
 * afterwards is returned, and a failed batch surfaces as DavDeviceCalendarWriteRolledBack.
 */
package de.teltedex.caldavmail.domain

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.OperationApplicationException
import android.net.Uri
import android.provider.CalendarContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal object AndroidCalendarNativeTransactions : DavDeviceCalendarNativeTransactions {
    /**
     * Held across the revision check, the batch and the re-read, so two calls through this object
     * cannot interleave between comparing revisions and writing.
     */
    private val lock = Mutex()

    /**
     * Resolved through the factory on every access rather than cached here.
     */
    private val contents: DavDeviceCalendarContents
        get() = defaultDavDeviceCalendarContents()

    /**
     * Throws IllegalStateException unless the device key matches, calendar permission is held, and
     * the binding is ready with the same provider.
     */
    private suspend fun owned(binding: DavDeviceBinding) {
        val authority = defaultDavDeviceContainers()
        check(
            authority.deviceKey == binding.source.deviceKey &&
                authority.hasPermission(DavDeviceKind.CALENDAR),
        )
        val state = authority.inspect(binding)
        check(state.ready && state.provider == binding.provider)
    }

    private fun uri(
        table: DavCalendarTable,
        binding: DavDeviceBinding,
    ): Uri {
        val base =
            when (table) {
                DavCalendarTable.CALENDARS -> CalendarContract.Calendars.CONTENT_URI
                DavCalendarTable.EVENTS -> CalendarContract.Events.CONTENT_URI
                DavCalendarTable.ATTENDEES -> CalendarContract.Attendees.CONTENT_URI
                DavCalendarTable.REMINDERS -> CalendarContract.Reminders.CONTENT_URI
                DavCalendarTable.PROPERTIES -> CalendarContract.ExtendedProperties.CONTENT_URI
            }
        // Flags the caller as a sync adapter for the binding's account, so the provider needs both
        // the account name and the account type parameters.
        return base.buildUpon()
            .appendQueryParameter(
                CalendarContract.CALLER_IS_SYNCADAPTER,
                "true",
            )
            .appendQueryParameter(
                CalendarContract.Calendars.ACCOUNT_NAME,
                binding.nativeAccountName,
            )
            .appendQueryParameter(
                CalendarContract.Calendars.ACCOUNT_TYPE,
                DAV_DEVICE_CALENDAR_ACCOUNT_TYPE,
            ).build()
    }

    override suspend fun apply(
        binding: DavDeviceBinding,
        before: DavDeviceCalendarInventory,
        changes: List<DavCalendarChange>,
    ): DavDeviceCalendarInventory =
        withContext(Dispatchers.IO) {
            lock.withLock {
                // The batch size is validated before any permission or provider work is done.
                checkDavCalendarBatchSize(changes)
                owned(binding)
                val current = contents.inventory(binding)
                // If the inventory changed since the caller read `before`, nothing is written and
                // the caller must re-read.
                if (current.revision != before.revision) {
                    throw DavDeviceCalendarWritePreconditionChanged()
                }
                val operations =
                    changes.map { change ->
                        val target = uri(change.table, binding)
                        val builder =
                            when (change.kind) {
                                DavCalendarChangeKind.ASSERT -> ContentProviderOperation.newAssertQuery(target)
                                DavCalendarChangeKind.INSERT -> ContentProviderOperation.newInsert(target)
                                DavCalendarChangeKind.UPDATE -> ContentProviderOperation.newUpdate(target)
                                DavCalendarChangeKind.DELETE -> ContentProviderOperation.newDelete(target)
                            }
                        // An empty selection leaves the operation without a where clause.
                        if (change.selection.isNotEmpty()) {
                            builder.withSelection(change.selection, change.arguments.toTypedArray())
                        }
                        if (change.values.isNotEmpty()) {
                            val values = ContentValues()
                            for ((column, value) in change.values) {
                                // Null is written as an explicit SQL NULL so the column is cleared
                                // rather than left unchanged.
                                if (value == null) {
                                    values.putNull(column)
                                } else {
                                    values.put(column, value)
                                }
                            }
                            builder.withValues(values)
                        }
                        // Each entry fills the column from the result of an earlier operation in
                        // this same batch. For example, index 0 lets an attendee insert reuse the
                        // id of an event inserted first.
                        for ((column, index) in change.backReferences) {
                            builder.withValueBackReference(column, index)
                        }
                        // A row-count mismatch fails the batch, which then surfaces as a
                        // rolled-back write.
                        change.expectedCount?.let(builder::withExpectedCount)
                        builder.build()
                    }
                try {
                    // A failing operation in the batch is reported as a rolled-back write.
                    AndroidStorageEnvironment.applicationContext()
                        .contentResolver
                        .applyBatch(
                            CalendarContract.AUTHORITY,
                            ArrayList(operations),
                        )
                } catch (rollback: OperationApplicationException) {
                    // The provider's exception is kept as the cause.
                    throw DavDeviceCalendarWriteRolledBack(rollback)
                }

                // Ownership is checked again after writing. The returned inventory carries the
                // post-batch revision, which can serve as `before` for the next apply.
                owned(binding)
                contents.inventory(binding)
            }
        }

    override suspend fun inspect(binding: DavDeviceBinding): DavDeviceCalendarInventory =
        withContext(Dispatchers.IO) {
            lock.withLock {
                owned(binding)
                val inventory = contents.inventory(binding)
                // Ensures the binding was not lost while the inventory was being read.
                owned(binding)
                inventory
            }
        }
}
