/*
 * Builds the iCalendar original for a natively created device event, and wraps helpers for its
 * resource id and date normalization. composeDavCalendarNativeOriginal picks the single master
 * frame, puts it first, and turns every frame into both a protocol export and a projection event.
 * Both lists then go to AndroidCalendarOriginalComposer.compose. Any shape it cannot represent
 * ends in DavDeviceCalendarProjectionUnsupported with a code, including codes raised by the
 * composer.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.AndroidCalendarOriginalComposer
import de.teltedex.caldavmail.protocol.AndroidCalendarProjection
import de.teltedex.caldavmail.protocol.CalDavResourceScope
import de.teltedex.caldavmail.protocol.CalendarFileCodec
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

internal fun davCalendarCreationResourceId(collection: String, token: String): String =
    CalDavResourceScope.newDeviceMember(collection, token)

internal fun normalizeDavCalendarCreationDates(
    raw: String,
    allDay: Boolean,
    zone: String
): String =
    AndroidCalendarOriginalComposer.normalizeDates(raw, allDay, zone)

internal fun composeDavCalendarNativeOriginal(
    frames: List<DavDeviceCalendarNativeBaseline>,
    uid: String,
    context: String
): String {
    // Frames must be non-empty, and the UID must be non-blank with no control characters below
    // code 32.
    require(frames.isNotEmpty() && uid.isNotBlank() && uid.none { it.code < 32 })
    // Exactly one frame may lack originalInstanceTime; zero or several such frames fail as
    // master_identity.
    val master = frames.singleOrNull { it.event["originalInstanceTime"].orEmpty().isEmpty() }
        ?: unsupported("master_identity")
    val masterAllDay = master.event["allDay"] == "1"
    // Master frame first, then by native event id.
    val ordered = frames.sortedWith(compareBy({ it !== master }, { it.event.id }))
    val events = mutableListOf<AndroidCalendarProjection.Event>()
    // Each row gets allDay and availability defaulted to "0" when absent, and rows with an exrule
    // are rejected.
    val exports = ordered.map { baseline ->
        val row = DavDeviceCalendarRow.of(baseline.event.values +
            ("allDay" to (baseline.event["allDay"] ?: "0")) +
            ("availability" to (baseline.event["availability"] ?: "0")))
        if (row["exrule"].orEmpty().isNotEmpty()) unsupported("recurrence_rule")
        // The event starts blank except for uid and organizer, and the editable native fields fill
        // in the rest.
        val event = applyDavCalendarNativeFields(
            CalendarEvent(uid, "", "", "", "", 0L, 0L, "UTC", row["organizer"].orEmpty(), emptyList(), 0),
            row,
            davCalendarEditableNativeFields,
            context
        )
        val attendees = baseline.attendees.map { attendee ->
            AndroidCalendarProjection.Attendee(
                attendee["attendeeEmail"].orEmpty(),
                attendee["attendeeName"].orEmpty(),
                attendee.attendeeInt("attendeeRelationship"),
                attendee.attendeeInt("attendeeType"),
                attendee.attendeeInt("attendeeStatus")
            )
        }
        val reminders = baseline.reminders.map {
            AndroidCalendarProjection.Reminder(it.attendeeInt("minutes"), it.attendeeInt("method"))
        }
        val originalMillis = row["originalInstanceTime"]?.toLongOrNull()
        // An exception frame must point at the master's id and share its all-day flag. For an
        // all-day master the instant must fall at UTC midnight and becomes an 8-digit basic date;
        // otherwise it becomes a UTC date-time ending in Z.
        val recurrenceId = originalMillis?.let {
            if (row["original_id"] != master.event.id.toString() ||
                row["originalAllDay"] != if (masterAllDay) "1" else "0"
            ) unsupported("component_identity")
            val instant = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC)
            if (masterAllDay) {
                if (instant.toLocalTime() != LocalTime.MIDNIGHT) unsupported("date_boundary")
                DateTimeFormatter.BASIC_ISO_DATE.format(instant.toLocalDate())
            } else {
                DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'").format(instant)
            }
        }.orEmpty()
        events += AndroidCalendarProjection.Event(
            CalendarFileCodec.DocumentComponent(uid, recurrenceId, if (masterAllDay) "DATE" else "DATE-TIME", if (masterAllDay) "" else "UTC"),
            originalMillis,
            row.values,
            attendees,
            reminders
        )
        // For all-day events each comma-separated normalized value is cut to its first 8
        // characters under VALUE=DATE; the resulting properties are joined with CRLF.
        val extras = listOf("rdate", "exdate").mapNotNull { property ->
            row[property].orEmpty().takeIf(String::isNotEmpty)?.let { value ->
                val normalized = normalizeDavCalendarCreationDates(value, event.allDay, event.timeZoneId)
                if (event.allDay) "${property.uppercase()};VALUE=DATE:${
                    normalized.split(',').joinToString(",") { it.substring(0, 8) }
                }" else "${property.uppercase()}:$normalized"
            }
        }.joinToString("\r\n")
        CalendarFileCodec.ExportEvent(
            event.toProtocolPayload("", uid),
            extras,
            recurrenceId,
            null
        )
    }
    // The composer's Unsupported error is rethrown with the same code as this file's exception
    // type.
    return try {
        AndroidCalendarOriginalComposer.compose(exports, events)
    } catch (error: AndroidCalendarProjection.Unsupported) {
        unsupported(error.code())
    }
}

private fun unsupported(code: String): Nothing = throw DavDeviceCalendarProjectionUnsupported(code)

/**
 * Also used for reminder rows; a missing or non-integer value fails as native_create_content.
 */
private fun DavDeviceCalendarRow.attendeeInt(key: String) = when (val value = get(key)) {
    null -> unsupported("native_create_content")
    else -> value.toIntOrNull() ?: unsupported("native_create_content")
}
