/*
 * Reads and rewrites the single device calendar row that belongs to a binding, through Android's
 * calendar content provider, on the IO dispatcher. Every public call holds one mutex and checks
 * ownership with owned before and after touching the provider. Snapshots come from capture, and
 * each write is confirmed by a fresh capture afterwards. changeDirection turns a prepared change
 * list into assert and update operations, guarded by a revision check. initialize does a one-time
 * compare-and-set of selected calendar columns, and only while the calendar holds no events.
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
import java.io.IOException

internal object AndroidDavDeviceCalendarConfiguration : DavDeviceCalendarConfiguration {
    /**
     * Shared by read, changeDirection and initialize, so that within this object the ownership
     * checks, query and write of one call do not interleave with another call.
     */
    private val lock = Mutex()
    /**
     * capture reads these columns in this order. initialize also turns all of them into its
     * compare-and-set selection, so adding a column here widens that precondition.
     */
    private val columns = arrayOf(
        CalendarContract.Calendars._ID,
        CalendarContract.Calendars.ACCOUNT_TYPE,
        CalendarContract.Calendars.ACCOUNT_NAME,
        CalendarContract.Calendars.CAL_SYNC1,
        CalendarContract.Calendars.CAL_SYNC2,
        CalendarContract.Calendars.OWNER_ACCOUNT,
        CalendarContract.Calendars.MAX_REMINDERS,
        CalendarContract.Calendars.ALLOWED_REMINDERS,
        CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
        CalendarContract.Calendars.CAL_SYNC3
    )

    /**
     * Looked up on every access rather than cached.
     */
    private val resolver get() = AndroidStorageEnvironment.applicationContext().contentResolver

    /**
     * Marks the call as coming from a sync adapter and scopes it to the binding's account name and
     * the fixed account type. The calendar provider expects both account parameters whenever
     * CALLER_IS_SYNCADAPTER is true.
     */
    private fun uri(base: Uri, binding: DavDeviceBinding): Uri = base.buildUpon()
        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, binding.nativeAccountName)
        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, DAV_DEVICE_CALENDAR_ACCOUNT_TYPE)
        .build()

    /**
     * Returns nothing and only throws. It throws IllegalArgumentException when the binding,
     * provider or kind disagree, and IllegalStateException when the device key has changed,
     * calendar permission is missing, or inspect reports the binding not ready or bound to another
     * provider.
     */
    private suspend fun owned(binding: DavDeviceBinding, provider: DavDeviceProvider) {
        binding.validate()
        provider.validate(DavDeviceKind.CALENDAR)
        require(binding.source.kind == DavDeviceKind.CALENDAR && provider.accountName == binding.nativeAccountName)
        require(binding.provider == null || binding.provider == provider)
        val current = defaultDavDeviceContainers()
        check(current.deviceKey == binding.source.deviceKey)
        check(current.hasPermission(DavDeviceKind.CALENDAR))
        val observed = current.inspect(binding)
        check(observed.ready && observed.provider == provider)
    }

    /**
     * Succeeds only when exactly one row matches the provider's calendar id, account type and
     * name, and also has CAL_SYNC1 equal to the binding id. Zero or several rows fail the check,
     * and a null cursor becomes an IOException.
     */
    private fun capture(
        binding: DavDeviceBinding,
        provider: DavDeviceProvider
    ): DavDeviceCalendarConfigurationState = resolver.query(
        uri(CalendarContract.Calendars.CONTENT_URI, binding),
        columns,
        "${CalendarContract.Calendars._ID}=? AND " +
            "${CalendarContract.Calendars.ACCOUNT_TYPE}=? AND " +
            "${CalendarContract.Calendars.ACCOUNT_NAME}=? AND " +
            "${CalendarContract.Calendars.CAL_SYNC1}=?",
        arrayOf(
            provider.calendarId.toString(),
            provider.accountType,
            provider.accountName,
            binding.id
        ),
        null
    )?.use { cursor ->
        check(cursor.count == 1 && cursor.moveToFirst()) {
            "Eigene Kalenderkonfiguration fehlt oder ist mehrdeutig."
        }
        val values = linkedMapOf<String, String?>()
        for (column in columns) {
            val index = cursor.getColumnIndexOrThrow(column)
            // Numeric columns are read as text, so an _ID of 42 is stored as "42". This is why
            // initialize compares with CAST AS TEXT. SQL nulls stay null instead of becoming empty
            // strings.
            values[column] = if (cursor.isNull(index)) null else cursor.getString(index)
        }
        DavDeviceCalendarConfigurationState(values)
    } ?: throw IOException("Der Kalenderprovider lieferte keine Konfiguration.")

    override suspend fun read(
        binding: DavDeviceBinding,
        provider: DavDeviceProvider
    ): DavDeviceCalendarConfigurationState = withContext(Dispatchers.IO) {
        lock.withLock {
            owned(binding, provider)
            val observed = capture(binding, provider)
            // Checking again after the query keeps a snapshot taken while ownership changed from
            // being returned.
            owned(binding, provider)
            observed
        }
    }

    override suspend fun changeDirection(batch: DavDeviceCalendarDirectionBatch) = withContext(Dispatchers.IO) {
        lock.withLock {
            // The batch must equal what prepareDavDeviceCalendarDirectionBatch rebuilds from its
            // own binding, operation and before snapshot, so an altered change list is rejected.
            require(batch == prepareDavDeviceCalendarDirectionBatch(batch.binding, batch.operation, batch.before))
            val provider = checkNotNull(batch.binding.provider)
            owned(batch.binding, provider)
            val fresh = defaultDavDeviceCalendarContents().inventory(batch.binding)
            // Optimistic concurrency: if the content changed since the before snapshot, nothing is
            // written.
            if (fresh.revision != batch.before.revision) {
                throw DavDeviceCalendarWritePreconditionChanged()
            }
            val operations = ArrayList<ContentProviderOperation>()
            for (change in batch.changes) {
                val base = when (change.table) {
                    DavCalendarTable.CALENDARS -> CalendarContract.Calendars.CONTENT_URI
                    DavCalendarTable.EVENTS -> CalendarContract.Events.CONTENT_URI
                    DavCalendarTable.ATTENDEES -> CalendarContract.Attendees.CONTENT_URI
                    DavCalendarTable.REMINDERS -> CalendarContract.Reminders.CONTENT_URI
                    DavCalendarTable.PROPERTIES -> CalendarContract.ExtendedProperties.CONTENT_URI
                }
                val target = uri(base, batch.binding)
                // Only assert and update are built. Any other kind throws while the list is still
                // being built, before applyBatch runs, so nothing is written.
                val builder = when (change.kind) {
                    DavCalendarChangeKind.ASSERT -> ContentProviderOperation.newAssertQuery(target)
                    DavCalendarChangeKind.UPDATE -> ContentProviderOperation.newUpdate(target)
                    else -> error("Direction changes cannot insert or delete content")
                }
                builder.withSelection(change.selection, change.arguments.toTypedArray())
                if (change.values.isNotEmpty()) {
                    val values = ContentValues().apply {
                        for ((key, value) in change.values) {
                            // A null value is written as an explicit null rather than being left
                            // out.
                            if (value == null) putNull(key) else put(key, value)
                        }
                    }
                    builder.withValues(values)
                }
                // A null expectedCount means the operation does not check how many rows it
                // matched.
                change.expectedCount?.let { builder.withExpectedCount(it) }
                operations.add(builder.build())
            }
            try {
                resolver.applyBatch(CalendarContract.AUTHORITY, operations)
            } catch (rollback: OperationApplicationException) {
                throw DavDeviceCalendarWriteRolledBack(rollback)
            }
            // The batch has already been applied here. These checks only confirm ownership and
            // that the intended direction is observable in a fresh capture.
            owned(batch.binding, provider)
            check(
                davCalendarDirectionObserved(
                    batch.binding,
                    batch.operation,
                    capture(batch.binding, provider)
                )
            ) { "device.calendar.direction.result_unconfirmed" }
        }
    }

    /**
     * Requires that the operation belongs to the binding, is DISPATCHING, CREATE_CONTAINER and
     * ADMINISTRATION, would be dispatchable if it were PREPARED, and carries the encoded setup as
     * its payload. It then writes owner, reminders, access level and CAL_SYNC2 once. A row that
     * already matches the setup is left as it is, so repeating the call is harmless.
     */
    override suspend fun initialize(
        binding: DavDeviceBinding,
        provider: DavDeviceProvider,
        operation: DavDeviceOperation,
        setup: DavDeviceCalendarSetup
    ) = withContext(Dispatchers.IO) {
        lock.withLock {
            owned(binding, provider)
            setup.validate()
            require(binding.operations.contains(operation))
            require(operation.state == DavDeviceOperationState.DISPATCHING)
            require(operation.kind == DavDeviceOperationKind.CREATE_CONTAINER)
            require(operation.origin == DavDeviceOperationOrigin.ADMINISTRATION)
            require(
                operation.copy(state = DavDeviceOperationState.PREPARED).canDispatch(binding)
            )
            require(operation.payloadReference == setup.encode())

            val current = capture(binding, provider)
            if (current.matches(binding, setup)) return@withLock
            // Continues only while the owner is still the native account name and CAL_SYNC2 is
            // empty. A row already claimed under another assignment is never overwritten.
            check(
                current.values[CalendarContract.Calendars.OWNER_ACCOUNT] ==
                    binding.nativeAccountName &&
                    current.values[CalendarContract.Calendars.CAL_SYNC2].isNullOrEmpty()
            ) { "Eine abweichende Kalenderzuordnung wird nicht automatisch ersetzt." }

            val selectionArguments = mutableListOf<String>()
            // Builds an equality test over every captured column, sorted by name, with arguments
            // appended in the same order as their placeholders. For example, {_id="42",
            // cal_sync2=null} becomes "CAST(_id AS TEXT)=? AND cal_sync2 IS NULL" with arguments
            // ["42"].
            val selection = current.values.entries
                .sortedBy { it.key }
                .joinToString(" AND ") { (column, value) ->
                    if (value == null) {
                        "$column IS NULL"
                    } else {
                        selectionArguments += value
                        "CAST($column AS TEXT)=?"
                    }
                }
            val destination = uri(CalendarContract.Calendars.CONTENT_URI, binding)
            val fields = ContentValues().apply {
                put(CalendarContract.Calendars.OWNER_ACCOUNT, setup.owner(binding))
                put(CalendarContract.Calendars.MAX_REMINDERS, setup.maxReminders)
                put(CalendarContract.Calendars.ALLOWED_REMINDERS, "1")
                put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, setup.access(binding))
                put(CalendarContract.Calendars.CAL_SYNC2, setup.token(binding))
            }
            // Three operations run in one batch: the row must still equal the capture, the
            // calendar must have no events, then exactly one row is updated by _id. An assertion
            // failure escapes here as OperationApplicationException, without being wrapped.
            resolver.applyBatch(
                CalendarContract.AUTHORITY,
                arrayListOf(
                    ContentProviderOperation.newAssertQuery(destination)
                        .withSelection(selection, selectionArguments.toTypedArray())
                        .withExpectedCount(1)
                        .build(),
                    ContentProviderOperation.newAssertQuery(
                        uri(CalendarContract.Events.CONTENT_URI, binding)
                    )
                        .withSelection(
                            "${CalendarContract.Events.CALENDAR_ID}=?",
                            arrayOf(provider.calendarId.toString())
                        )
                        .withExpectedCount(0)
                        .build(),
                    ContentProviderOperation.newUpdate(destination)
                        .withSelection("${CalendarContract.Calendars._ID}=?", arrayOf(provider.calendarId.toString()))
                        .withValues(fields)
                        .withExpectedCount(1)
                        .build()
                )
            )
            // Confirms after the write that ownership still holds and that the stored row now
            // matches the setup.
            owned(binding, provider)
            check(capture(binding, provider).matches(binding, setup)) {
                "Die Kalenderkonfiguration wurde nicht unverändert bestätigt."
            }
        }
    }
}
