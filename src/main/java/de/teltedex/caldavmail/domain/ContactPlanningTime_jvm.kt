/*
 * Turns a millisecond time range and a zone into formatted local start and end times, each with
 * its UTC offset. The zone can be given as text, which contactTimeZone resolves, or as a UTC
 * offset, which is checked against a pattern before parsing. An empty range, an unknown value
 * type, an unresolvable zone or a formatting error gives null.
 */
package de.teltedex.caldavmail.domain

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

fun contactPlanningClock(
    zone: ContactPlanningTimeZone,
    start: Long,
    end: Long,
    language: String,
): ContactPlanningClock? {
    // An end equal to or before the start gives null; for example start 1000 and end 1000.
    val range = Pair(start, end).takeIf { (lower, upper) -> upper > lower } ?: return null
    val rawValue = zone.value.trim()
    val resolved: ZoneId = when (zone.valueType) {
        "text" -> {
            // The text is resolved at the range start, and the label is looked up again later with
            // the same arguments.
            val profile = contactTimeZone(rawValue, language, range.first) ?: return null
            ZoneId.of(profile.id)
        }
        "utc-offset" -> {
            // Accepts forms such as +0100, +010030, +01:00 or -05:30:15, and anything else gives
            // null.
            if (!rawValue.matches(Regex("[+-](?:[0-9]{4}(?:[0-9]{2})?|[0-9]{2}:[0-9]{2}(?::[0-9]{2})?)"))) return null
            // A negative zero offset such as "-00:00" is rejected.
            if (
                rawValue.startsWith("-") &&
                rawValue.drop(1).filter { it != ':' }.all { it == '0' }
            ) {
                return null
            }
            // Well-formed but out-of-range values such as +19:00 make ZoneOffset.of throw, which
            // gives null.
            runCatching { ZoneOffset.of(rawValue) }.getOrNull() ?: return null
        }
        else -> return null
    }
    // Any exception here, including the non-null assertion on the label lookup, gives null.
    return runCatching {
        val first = Instant.ofEpochMilli(range.first).atZone(resolved)
        val second = Instant.ofEpochMilli(range.second).atZone(resolved)
        // The weekday abbreviation follows the language tag, and the day, month, year and 24-hour
        // time are numeric.
        val format = DateTimeFormatter.ofPattern("EEE, dd.MM.uuuu HH:mm", Locale.forLanguageTag(language))
        ContactPlanningClock(
            zoneLabel = if (zone.valueType == "text") contactTimeZone(rawValue, language, range.first)!!.label else rawValue,
            start = first.format(format),
            end = second.format(format),
            startOffset = first.offset.contactPlanningClockOffset(),
            endOffset = second.offset.contactPlanningClockOffset(),
        )
    }.getOrNull()
}

/**
 * A zero offset has the id Z, so it is written out as UTC+00:00; +02:00 becomes UTC+02:00.
 */
private fun ZoneOffset.contactPlanningClockOffset(): String =
    if (totalSeconds == 0) "UTC+00:00" else "UTC$id"
