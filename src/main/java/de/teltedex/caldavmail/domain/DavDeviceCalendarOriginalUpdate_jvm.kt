/*
 * Reconciles Android native calendar rows with a stored iCalendar original, mostly by delegating
 * to CalendarFileCodec, CalendarOriginalReadback and AndroidCalendarOriginalComposer. Native
 * values are checked and converted into a CalendarEvent model, or compared for equivalence field
 * by field. For a retarget, the master event is read from the original, its time and recurrence
 * fields are replaced from the native row, and its sequence is raised. The codec then rewrites the
 * master's dates, inside a time-zone context and optionally inside an edit-time scope. Native
 * input that cannot be represented raises DavDeviceCalendarOriginalUpdateUnsupported with a short
 * code.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.AndroidCalendarOriginalComposer
import de.teltedex.caldavmail.protocol.CalendarFileCodec
import de.teltedex.caldavmail.protocol.CalendarOriginalReadback
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

internal fun davCalendarOriginalEquivalent(
    first: String,
    second: String
): Boolean =
    CalendarOriginalReadback.equivalent(first, second)

internal fun davCalendarOriginalContentPreserved(
    proposed: String,
    received: String
): Boolean =
    CalendarOriginalReadback.preserves(proposed, received)

internal fun <T> withDavCalendarOriginalEditTime(
    epochMillis: Long,
    action: () -> T
): T =
    CalendarFileCodec.withOriginalEditTime(epochMillis) {
        action()
    }

internal fun retargetDavCalendarOriginalDateSets(
    before: CalendarOriginalDocument,
    nativeMaster: DavDeviceCalendarRow,
    nativeText: String,
    preservedOverrides: Set<Long>,
    revisionEpochMillis: Long?
): String {
    // An empty interpretation zone falls back to the default, and this context zone is also the
    // zone for all-day values.
    val context = before.reference.interpretationTimeZone.ifEmpty {
        calendarOriginalDefaultTimeZone()
    }
    return CalendarFileCodec.withTimeZoneContext(context) {
        // single throws unless exactly one component, and exactly one parsed event, has an empty
        // recurrence id.
        val master = before.components.single { it.recurrenceId.isEmpty() }
        val model = readEvents(before).single { it.recurrenceId.isNullOrEmpty() }
        // Stops the increment below from overflowing.
        if (model.sequence == Int.MAX_VALUE) {
            throw DavDeviceCalendarOriginalUpdateUnsupported("sequence")
        }
        // Only start, end, all-day, zone and rule fields come from the native row; the rest of the
        // model stays as parsed.
        val target = applyDavCalendarNativeFields(
            model,
            nativeMaster,
            setOf("dtstart", "dtend", "duration", "allDay", "eventTimezone", "eventEndTimezone", "rrule"),
            context
        ).copy(sequence = model.sequence + 1)
        fun retarget() = CalendarFileCodec.retargetOriginalMasterDates(
            before.text,
            CalendarFileCodec.DocumentComponent(
                master.uid,
                master.recurrenceId,
                master.valueType,
                master.timeZone
            ),
            target.toProtocolPayload("", master.uid),
            nativeText,
            preservedOverrides
        )
        // With a revision time the codec rewrites the document inside that edit-time scope;
        // otherwise it runs without one.
        if (revisionEpochMillis == null) retarget() else {
            CalendarFileCodec.withOriginalEditTime(revisionEpochMillis) { retarget() }
        }
    }
}

internal fun davCalendarNativeValueEquivalent(
    field: String,
    first: String?,
    second: String?
): Boolean {
    // Also covers both values being null.
    if (first == second) return true
    // For text fields, null and empty count as the same value.
    if (field in setOf("title", "description", "eventLocation")) {
        return (first ?: "") == (second ?: "")
    }
    // For optional fields, absence is equal whether given as null or empty.
    if (
        field in setOf("dtend", "duration", "rrule", "rdate", "exrule", "exdate") &&
        first.isNullOrEmpty() &&
        second.isNullOrEmpty()
    ) return true
    // From here both values are non-empty, so unequal strings need a field-specific comparison.
    if (first.isNullOrEmpty() || second.isNullOrEmpty()) return false
    return try {
        // For example "PT3600S" and "PT1H" are equal durations; parse failures count as different.
        when (field) {
            "duration" -> Duration.parse(first) == Duration.parse(second)
            "rdate", "exdate" ->
                AndroidCalendarOriginalComposer.sameNormalizedDates(first, second)
            "eventTimezone", "eventEndTimezone" ->
                AndroidCalendarOriginalComposer.sameNativeZone(first, second)
            else -> false
        }
    } catch (_: Exception) {
        false
    }
}

private fun unsupported(code: String): Nothing =
    throw DavDeviceCalendarOriginalUpdateUnsupported(code)

internal fun applyDavCalendarNativeValues(
    event: CalendarEvent,
    row: Map<String, String?>,
    fields: Set<String>,
    context: String
): CalendarEvent {
    // Each field is applied only when named in fields, so the others keep the event's value.
    var result = event
    if ("title" in fields) result = result.copy(title = row["title"].orEmpty())
    if ("description" in fields) {
        result = result.copy(description = row["description"].orEmpty())
    }
    if ("eventLocation" in fields) {
        result = result.copy(location = row["eventLocation"].orEmpty())
    }
    // An empty or missing rule clears the recurrence.
    if ("rrule" in fields) {
        result = result.copy(recurrenceRule = row["rrule"].orEmpty().ifEmpty { null })
    }
    if ("availability" in fields) {
        result = result.copy(
            showAs = when (row["availability"]) {
                "0" -> CalendarShowAs.BUSY
                "1" -> CalendarShowAs.FREE
                "2" -> CalendarShowAs.TENTATIVE
                else -> unsupported("availability")
            }
        )
    }
    // Time values are rebuilt from the whole row, even when only one time field is named.
    if (fields.any { it in setOf("dtstart", "dtend", "duration", "allDay", "eventTimezone") }) {
        try {
            val allDay = when (row["allDay"]) {
                "0" -> false
                "1" -> true
                else -> unsupported("all_day")
            }
            val start = row["dtstart"]?.toLongOrNull() ?: unsupported("start")
            val explicitEnd = row["dtend"]?.ifEmpty { null }
            val duration = row["duration"]?.ifEmpty { null }
            // Exactly one of dtend or duration must be non-empty.
            if ((explicitEnd == null) == (duration == null)) unsupported("end")
            val end = explicitEnd?.toLongOrNull() ?: run {
                val nativeDuration = Duration.parse(duration ?: unsupported("end"))
                // Fractional seconds are rejected, so start 0 with PT1H gives end 3600000.
                if (nativeDuration.isNegative || nativeDuration.nano != 0) {
                    unsupported("duration")
                }
                Math.addExact(start, nativeDuration.toMillis())
            }
            // The span may be zero but not negative, and both ends must fall on whole seconds.
            if (end < start || start % 1_000L != 0L || end % 1_000L != 0L) {
                unsupported("precision")
            }
            // Timed events take the row's zone when it is requested or when the event was all-day;
            // otherwise they keep the event's zone.
            val zone = if (allDay) ZoneId.of(context) else ZoneId.of(
                if (fields.contains("eventTimezone") || event.allDay) {
                    row["eventTimezone"] ?: unsupported("zone")
                } else event.timeZoneId
            )
            // All-day values must sit on a UTC midnight; they are moved to the start of that day in the zone.
            fun modelTime(value: Long) =
                if (!allDay) value else Instant.ofEpochMilli(value)
                    .atZone(ZoneOffset.UTC)
                    .also {
                        if (it.toLocalTime() != LocalTime.MIDNIGHT) {
                            unsupported("date_boundary")
                        }
                    }.toLocalDate()
                    .atStartOfDay(zone)
                    .toInstant()
                    .toEpochMilli()
            // For example, all-day start 86400000 with context Europe/Berlin becomes 82800000,
            // Berlin midnight of that same day.
            result = result.copy(
                startEpochMillis = modelTime(start),
                endEpochMillis = modelTime(end),
                timeZoneId = if (allDay || "eventTimezone" in fields || event.allDay) {
                    zone.id
                } else event.timeZoneId,
                allDay = allDay
            )
        } catch (unsupported: DavDeviceCalendarOriginalUpdateUnsupported) {
            throw unsupported
        } catch (_: Exception) {
            unsupported("time")
        }
    }
    return result
}

internal fun davCalendarOriginalOccurrenceId(
    event: DavDeviceProjectedCalendarEvent
): String {
    // requireNotNull throws IllegalArgumentException when originalStart is null.
    val start = Instant.ofEpochMilli(requireNotNull(event.originalStart))
    // All-day occurrences use a UTC yyyyMMdd date; timed ones use UTC basic date-time with a Z
    // suffix.
    return if (event.values["originalAllDay"] == "1") {
        DateTimeFormatter.BASIC_ISO_DATE.format(start.atZone(ZoneOffset.UTC).toLocalDate())
    } else {
        DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")
            .withZone(ZoneOffset.UTC)
            .format(start)
    }
}
