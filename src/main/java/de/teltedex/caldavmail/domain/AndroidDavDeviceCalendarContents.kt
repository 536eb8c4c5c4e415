package de.teltedex.caldavmail.domain

import android.content.ContentResolver
import android.net.Uri
import android.provider.CalendarContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads a binding's device calendar as the sync adapter of its own account: the calendar row, its
 * events and their attendees, reminders and extended properties, every column as text, so the
 * inventory's revision changes with any change made on the device.
 */
internal object AndroidDavDeviceCalendarContents : DavDeviceCalendarContents {
    private val resolver: ContentResolver
        get() = AndroidStorageEnvironment.applicationContext().contentResolver

    override suspend fun inventory(binding: DavDeviceBinding): DavDeviceCalendarInventory =
        withContext(Dispatchers.IO) {
            binding.validate()
            require(binding.source.kind == DavDeviceKind.CALENDAR)
            val provider = requireNotNull(binding.provider)
            val containers = defaultDavDeviceContainers()
            readStableDavDeviceCalendarInventory(
                { containers.checkOwner(binding, provider) },
                { capture(binding, provider) },
            )
        }

    private fun Uri.nativeScope(binding: DavDeviceBinding): Uri = buildUpon()
        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, binding.nativeAccountName)
        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, getNativeAccountType(binding.source.kind))
        .build()

    private fun rows(uri: Uri, selection: String, args: Array<String>): List<DavDeviceCalendarRow> =
        checkNotNull(resolver.query(uri, null, selection, args, null)) {
            "Der Kalenderprovider lieferte keinen Bestand."
        }.use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        DavDeviceCalendarRow.of(
                            cursor.columnNames.indices.associate { index ->
                                cursor.getColumnName(index) to if (cursor.isNull(index)) null else cursor.getString(index)
                            },
                        ),
                    )
                }
            }
        }

    /** Child rows of the listed events, asked in chunks so no selection grows unbounded. */
    private fun children(uri: Uri, binding: DavDeviceBinding, eventIds: List<Long>): List<DavDeviceCalendarRow> =
        eventIds.chunked(500).flatMap { chunk ->
            rows(
                uri.nativeScope(binding),
                "event_id IN (${chunk.joinToString(",") { "?" }})",
                chunk.map(Long::toString).toTypedArray(),
            )
        }

    private val eventOwnColumns = setOf("_id", "_sync_id", "dirty", "mutators", "deleted")

    private fun capture(binding: DavDeviceBinding, provider: DavDeviceProvider): DavDeviceCalendarInventory {
        val calendarId = requireNotNull(provider.calendarId).toString()
        val calendar = rows(
            CalendarContract.Calendars.CONTENT_URI.nativeScope(binding),
            "${CalendarContract.Calendars._ID}=?",
            arrayOf(calendarId),
        ).single()
        // The Events view repeats its calendar's columns: they stay in the calendar row alone (the
        // names both tables have are the event's own), so a calendar change leaves the events' rows.
        val events = rows(
            CalendarContract.Events.CONTENT_URI.nativeScope(binding),
            "${CalendarContract.Events.CALENDAR_ID}=?",
            arrayOf(calendarId),
        ).map { event -> DavDeviceCalendarRow.of(event.values.filterKeys { it in eventOwnColumns || it !in calendar.values }) }
        val eventIds = events.map(DavDeviceCalendarRow::id)
        return DavDeviceCalendarInventory.create(
            binding,
            calendar,
            events,
            children(CalendarContract.Attendees.CONTENT_URI, binding, eventIds),
            children(CalendarContract.Reminders.CONTENT_URI, binding, eventIds),
            children(CalendarContract.ExtendedProperties.CONTENT_URI, binding, eventIds),
        )
    }

    private suspend fun DavDeviceContainers.checkOwner(binding: DavDeviceBinding, provider: DavDeviceProvider) {
        check(deviceKey == binding.source.deviceKey) { "DAV-Gerätekalender gehört zu einem anderen Gerät." }
        check(hasPermission(DavDeviceKind.CALENDAR)) { "device.bridge.permission_missing" }
        check(inspect(binding).let { it.ready && it.provider == provider }) {
            "DAV-Gerätekalender ist nicht vollständig verfügbar."
        }
    }
}
