/*
 * Holds a native calendar event with its attendee, reminder and extended-property rows, checked
 * and turned to and from a versioned string. capture picks the inventory rows whose event_id
 * matches the event, then hands them to of, which validates and normalizes them. decode reverses
 * encode, rebuilds the rows through of and requires an exact round trip. Any format failure
 * becomes DavDeviceCalendarBaselineUnavailable.
 */
package de.teltedex.caldavmail.domain

/** Typed baseline of a native calendar event and its child rows. */
class DavDeviceCalendarNativeBaseline private constructor(
    val event: DavDeviceCalendarRow,
    val attendees: List<DavDeviceCalendarRow>,
    val reminders: List<DavDeviceCalendarRow>,
    val properties: List<DavDeviceCalendarRow>,
) {
    /**
     * Recomputed from the four row sets on each read, not cached.
     */
    val providerVersion: String
        get() = davCalendarNativeEventRevision(
            event = event,
            attendees = attendees,
            reminders = reminders,
            properties = properties,
        )

    /**
     * Five fields: version tag, encoded event, then one nested field each for attendees, reminders
     * and properties, in that order. A result over 32,000,000 characters fails require.
     */
    fun encode(): String = CollectionFields.encode(
            "dav-calendar-native-baseline-v1", event.encode(),
            *listOf(attendees, reminders, properties).map { rows ->
                CollectionFields.encode(*rows.map(DavDeviceCalendarRow::encode).toTypedArray())
            }.toTypedArray(),
        ).also { require(it.length <= 32_000_000) }

    companion object {
        fun capture(
            inventory: DavDeviceCalendarInventory,
            event: DavDeviceCalendarRow,
        ): DavDeviceCalendarNativeBaseline {
            val eventId = event.id.toString()
            return of(
                event = event,
                attendees = inventory.attendees.filter { it["event_id"] == eventId },
                reminders = inventory.reminders.filter { it["event_id"] == eventId },
                properties = inventory.extendedProperties.filter { it["event_id"] == eventId },
            )
        }

        fun of(
            event: DavDeviceCalendarRow,
            attendees: List<DavDeviceCalendarRow>,
            reminders: List<DavDeviceCalendarRow>,
            properties: List<DavDeviceCalendarRow>,
        ): DavDeviceCalendarNativeBaseline {
            // Each flag must equal the string "0" exactly, so a missing key (null) is rejected
            // too.
            require(event["dirty"] == "0" && event["deleted"] == "0" && event["lastSynced"] == "0")
            val groups = listOf(attendees, reminders, properties)
            // The 1 counts the event itself, so 99,999 child rows is the most that passes.
            require(1L + groups.sumOf { it.size.toLong() } <= 100_000L)
            require(groups.all { rows -> rows.map { it.id }.toSet().size == rows.size && rows.all { it["event_id"] == event.id.toString() } })
            // Size is the key lengths plus value lengths over every row, with a null value
            // counting 0.
            require((listOf(listOf(event), attendees, reminders, properties)).sumOf { rows ->
                rows.sumOf { it.values.entries.sumOf { e -> e.key.length.toLong() + (e.value?.length ?: 0) } }
            } <= 32_000_000L)
            // Sorting by id makes the encoding independent of input order, which decode's
            // round-trip check relies on.
            return DavDeviceCalendarNativeBaseline(
                DavDeviceCalendarRow.of(event.values),
                attendees.sortedBy { it.id }.map { DavDeviceCalendarRow.of(it.values) },
                reminders.sortedBy { it.id }.map { DavDeviceCalendarRow.of(it.values) },
                properties.sortedBy { it.id }.map { DavDeviceCalendarRow.of(it.values) },
            )
        }

        fun decode(value: String): DavDeviceCalendarNativeBaseline = try {
            require(value.length <= 32_000_000)
            val fields = CollectionFields.decode(value)
            fun row(raw: String) = DavDeviceCalendarRow.of(decodeDavCalendarValues(raw)).also {
                // Rejects any raw row text that would not re-encode to the identical string.
                require(it.encode() == raw)
            }
            // Each group must hold fewer than 100,000 rows before they are parsed.
            fun rows(raw: String) = CollectionFields.decode(raw).also { require(it.size < 100_000) }.map(::row)
            if (fields.size != 5 || fields[0] != "dav-calendar-native-baseline-v1") {
                throw DavDeviceCalendarBaselineUnavailable("version")
            }
            of(row(fields[1]), rows(fields[2]), rows(fields[3]), rows(fields[4])).also {
                // Also fails when the stored children were not in id order, because of re-sorts
                // them.
                require(it.encode() == value)
            }
        } catch (error: DavDeviceCalendarBaselineUnavailable) {
            // Rethrown as is, so a "version" refusal is not relabeled as "format".
            throw error
        } catch (error: IllegalArgumentException) {
            // require failures in this block surface here and are reported as "format".
            throw DavDeviceCalendarBaselineUnavailable("format")
        } catch (error: IllegalStateException) {
            throw DavDeviceCalendarBaselineUnavailable("format")
        }
    }
}
