/*
 * Builds a content-addressed snapshot of one device calendar bound to a DAV source. create checks
 * the binding, the provider account and the calendar row against each other and caps the total
 * size. It also requires unique ids per group and requires every event and child row to belong to
 * this calendar. It then sorts every group by id and encodes the groups after fixed header fields.
 * The digest of that encoding becomes revision, so equal content yields an equal revision
 * regardless of row order.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarInventory private constructor(
    val bindingId: String,
    val calendar: DavDeviceCalendarRow,
    val events: List<DavDeviceCalendarRow>,
    val attendees: List<DavDeviceCalendarRow>,
    val reminders: List<DavDeviceCalendarRow>,
    val extendedProperties: List<DavDeviceCalendarRow>,
    val revision: String,
) {
    companion object {
        fun create(
            binding: DavDeviceBinding,
            calendar: DavDeviceCalendarRow,
            events: List<DavDeviceCalendarRow>,
            attendees: List<DavDeviceCalendarRow>,
            reminders: List<DavDeviceCalendarRow>,
            extendedProperties: List<DavDeviceCalendarRow>,
        ): DavDeviceCalendarInventory {
            binding.validate()
            require(binding.source.kind == DavDeviceKind.CALENDAR)
            val provider = requireNotNull(binding.provider)
            require(
                provider.accountType == getNativeAccountType(binding.source.kind) &&
                    provider.accountName == binding.nativeAccountName
            )
            require(calendar.id == provider.calendarId)
            // The calendar row must carry this binding's id, which ties the native calendar to the
            // binding.
            require(calendar["cal_sync1"] == binding.id)
            require(
                calendar["account_type"] == provider.accountType &&
                    calendar["account_name"] == provider.accountName
            )

            val groups = listOf(
                listOf(calendar),
                events,
                attendees,
                reminders,
                extendedProperties,
            )
            // The count includes the calendar row itself, so at most 99,999 event and child rows
            // fit in total.
            require(groups.sumOf { it.size.toLong() } <= 100_000L)
            // Each field counts its key length plus its value length, and a null value counts as
            // 0.
            require(
                groups.sumOf { rows ->
                    rows.sumOf { row ->
                        row.values.entries.sumOf { (key, value) -> key.length.toLong() + (value?.length ?: 0) }
                    }
                } <= 32_000_000L
            )
            require(groups.all { rows -> rows.map { it.id }.toSet().size == rows.size })
            val eventIds = events.mapTo(HashSet(), DavDeviceCalendarRow::id)
            require(
                events.all {
                    it["calendar_id"] == calendar.id.toString() && it["lastSynced"] == "0"
                }
            )
            // A missing or non-numeric event_id becomes null, which never matches an event id, so
            // orphaned child rows are rejected.
            require(
                listOf(attendees, reminders, extendedProperties).all { rows ->
                    rows.all { it["event_id"]?.toLongOrNull() in eventIds }
                }
            )
            val sorted = groups.map { rows -> rows.sortedBy(DavDeviceCalendarRow::id) }
            val rowsEncoded = sorted.map { rows ->
                CollectionFields.encode(*rows.map(DavDeviceCalendarRow::encode).toTypedArray())
            }
            val encoded = CollectionFields.encode(
                "dav-calendar-inventory-v1",
                binding.id,
                provider.accountType,
                provider.accountName,
                *rowsEncoded.toTypedArray(),
            )
            require(encoded.length <= 32_000_000)
            // sorted[0] holds only the calendar row, so indices 1 to 4 follow the order of groups.
            return DavDeviceCalendarInventory(
                bindingId = binding.id,
                calendar = calendar,
                events = sorted[1],
                attendees = sorted[2],
                reminders = sorted[3],
                extendedProperties = sorted[4],
                revision = calendarOriginalDigest(encoded.encodeToByteArray()),
            )
        }
    }
}
