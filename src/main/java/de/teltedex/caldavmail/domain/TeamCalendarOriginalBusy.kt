/*
 * Packs the busy-time parts of a calendar event into a nested CollectionFields string and rebuilds
 * a stripped CalendarEvent from one. The parts are times, all-day flag, time zone, recurrence rule
 * and id, RDATE/EXDATE lines, a cancellation flag and show-as. Encoding writes v1 (10 fields) when
 * no family id is given. Otherwise it writes v2 (11 fields, family id last), wrapped with the
 * event's time buffers. Decoding unwraps time buffers first, then checks the format tag and field
 * count, and builds the uid from the family id plus an optional "#occurrenceId".
 */
package de.teltedex.caldavmail.domain

import java.util.Locale

private const val TEAM_ORIGINAL_BUSY_FORMAT = "team-calendar-original-busy-v1"
private const val TEAM_ORIGINAL_BUSY_FORMAT_V2 = "team-calendar-original-busy-v2"
/**
 * Lowercase version-4 UUID shape; used with matches, so the whole field must fit it.
 */
private val RECORD_UUID = Regex(
    "[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}",
)

fun encodeTeamOriginalBusy(event: CalendarEvent, familyId: String? = null): String {
    // Each nonblank line must be an RDATE or EXDATE property and becomes four fields: name, VALUE,
    // TZID and value, with a missing parameter stored as empty and other parameters dropped.
    val recurrenceProperties = event.recurrenceProperties.lineSequence().filter { it.isNotBlank() }
        .map { property ->
            var quoted = false
            var escaped = false
            // The first unquoted, unescaped ':' separates name and parameters from the value.
            val separator = property.indexOfFirst { character ->
                when {
                    // A backslash makes the next character inert, so an escaped quote or colon
                    // neither toggles quoting nor ends the name part.
                    escaped -> { escaped = false; false }
                    character == '\\' -> { escaped = true; false }
                    character == '"' -> { quoted = !quoted; false }
                    character == ':' && !quoted -> true
                    else -> false
                }
            }
            // Rejects a line with no unquoted colon (-1) or one starting with a colon (0).
            require(separator > 0)
            val parts = mutableListOf<String>()
            var start = 0
            // The second scan splits the name-and-parameters part on unquoted semicolons, so
            // "EXDATE;TZID=Z:X" yields ["EXDATE", "TZID=Z"].
            quoted = false
            escaped = false
            property.take(separator).forEachIndexed { index, character ->
                when {
                    escaped -> escaped = false
                    character == '\\' -> escaped = true
                    character == '"' -> quoted = !quoted
                    character == ';' && !quoted -> {
                        parts += property.substring(start, index)
                        start = index + 1
                    }
                }
            }
            // The last segment runs to the colon, so a line without parameters gives a one-element
            // list.
            parts += property.substring(start, separator)
            require(parts[0].uppercase(Locale.ROOT) in setOf("RDATE", "EXDATE"))
            // Names are uppercased; with duplicate names the last one wins, and a part lacking a
            // name before '=' fails.
            val parameters = parts.drop(1).associate { part ->
                val separatorAt = part.indexOf('=')
                require(separatorAt > 0)
                part.substring(0, separatorAt).uppercase(Locale.ROOT) to part.substring(separatorAt + 1)
            }
            CollectionFields.encode(parts[0].uppercase(Locale.ROOT), parameters["VALUE"].orEmpty(), parameters["TZID"].orEmpty(), property.substring(separator + 1))
        }
        .toList()
    // Positions are read back by index in decodeTeamOriginalBusy; null rule or recurrence id is
    // stored as empty and decoded back to null.
    val fields = listOf(
        if (familyId == null) TEAM_ORIGINAL_BUSY_FORMAT else TEAM_ORIGINAL_BUSY_FORMAT_V2,
        event.startEpochMillis.toString(),
        event.endEpochMillis.toString(),
        event.allDay.toString(),
        event.timeZoneId,
        event.recurrenceRule.orEmpty(),
        event.recurrenceId.orEmpty(),
        CollectionFields.encode(*recurrenceProperties.toTypedArray()),
        (event.cancellation != null).toString(),
        event.showAs.name,
    )
    // listOfNotNull appends the family id only for v2.
    val payload = CollectionFields.encode(*(fields + listOfNotNull(familyId)).toTypedArray())
    // Only v2 payloads carry the time buffers.
    return if (familyId == null) payload else encodeTimeBuffers(payload, event.teamTimeBuffers)
}

fun decodeTeamOriginalBusy(
    record: TeamCalendarPayload,
    sourceId: String,
    name: String,
    label: String,
): CalendarEvent {
    val (encoded, buffers) = unwrapTimeBuffers(record.plaintext)
    val fields = CollectionFields.decode(encoded)
    val versioned = fields.firstOrNull() == TEAM_ORIGINAL_BUSY_FORMAT_V2
    // && binds tighter than ||: either the v2 tag with 11 fields or the v1 tag with 10.
    require(versioned && fields.size == 11 || !versioned && fields.size == 10 && fields[0] == TEAM_ORIGINAL_BUSY_FORMAT)
    // Event id is the family id, followed by "#occurrenceId" for occurrences.
    // Only v1 falls back to the record id as family; v2 carries its family explicitly.
    val familyId = if (versioned) {
        require(fields[10].matches(RECORD_UUID))
        fields[10]
    } else {
        record.id
    }
    // A v1 record cannot hold an occurrence, since its family would only be the record id.
    require(versioned || fields[6].isBlank()) {
        "Diese Frei-/Belegtserie ben\u00f6tigt eine aktualisierte Serienzuordnung."
    }
    val start = fields[1].toLong()
    val end = fields[2].toLong()
    // Zero-length spans pass.
    require(end >= start)
    val recurrenceProperties = CollectionFields.decode(fields[7]).joinToString("\r\n") { encoded ->
        val parts = CollectionFields.decode(encoded)
        // VALUE is limited to known kinds, TZID to 200 characters without CR, LF or ';', and the
        // value to digits, "TZPWHMSD" and ",+-/."; each line is rebuilt like "EXDATE;TZID=Z:X".
        require(parts.size == 4 && parts[0] in setOf("RDATE", "EXDATE") && parts[1] in setOf("", "DATE", "DATE-TIME", "PERIOD") && parts[2].length <= 200 && parts[2].none { it in "\r\n;" } && parts[3].isNotBlank() && parts[3].all { it in "0123456789TZ,+-PWHMSD/." })
        "${parts[0]}${if (parts[1].isEmpty()) "" else ";VALUE=${parts[1]}"}${if (parts[2].isEmpty()) "" else ";TZID=${parts[2]}"}:${parts[3]}"
    }
    // With family "f" and occurrence "r" the uid becomes "f#r"; a blank field gives just "f".
    val occurrenceId = fields[6].ifBlank { null }
    // Title, description, location, attendees and organizer come back empty; a cancelled flag
    // yields a placeholder cancellation, and toBooleanStrict and valueOf throw on unexpected text.
    return CalendarEvent(
        uid = "$familyId${occurrenceId?.let { "#$it" }.orEmpty()}",
        calendarId = sourceId,
        sourceName = label,
        title = "",
        description = "",
        startEpochMillis = start,
        endEpochMillis = end,
        timeZoneId = fields[4],
        location = "",
        attendees = emptyList(),
        showAs = CalendarShowAs.valueOf(fields[9]),
        recurrenceRule = fields[5].ifBlank { null },
        recurrenceId = occurrenceId,
        origin = CalendarEventOrigin.MORGA_LOCAL,
        organizer = "",
        teamSeriesRecordId = record.id,
        etag = record.revision.toString(),
        sequence = 0,
        cancellation = if (fields[8].toBooleanStrict()) CalendarCancellation(0, "") else null,
        recurrenceProperties = recurrenceProperties,
        teamTimeBuffers = buffers,
        resourceId = familyId,
        allDay = fields[3].toBooleanStrict(),
    )
}

// Family id per UID: the recordId of the single base component (blank recurrenceId);
// otherwise the lexically smallest recordId of that UID.
fun teamOriginalFamilies(groups: List<TeamCalendarOriginalGroup>): Map<String, String> =
    groups.asSequence().flatMap { it.members.asSequence() }
        .groupBy { it.component.uid }
        .mapValues { (_, members) ->
            members.singleOrNull { it.component.recurrenceId.isBlank() }?.recordId
                ?: members.minOf { it.recordId }
        }
