package de.teltedex.caldavmail.domain

const val TEAM_CALENDAR_PREFIX = "team-calendar:"

internal val teamAllDayExclusion = Regex("EXDATE;VALUE=DATE:[0-9]{8}")
internal val teamTimedExclusion = Regex("EXDATE:[0-9]{8}T[0-9]{6}Z")
internal val teamSeriesExclusionFilter =
    { line: String -> line.startsWith("EXDATE:") || line.startsWith("EXDATE;VALUE=DATE:") }

internal fun teamSeriesExclusions(properties: String, allDay: Boolean): List<String> {
    val exclusions = properties.lineSequence().filter(teamSeriesExclusionFilter).toList()
    val pattern = if (allDay) teamAllDayExclusion else teamTimedExclusion
    // At most 512 exclusions. All of them must be of the event's kind, so mixing all-day and timed
    // dates fails. Lines that are not EXDATE are ignored here.
    require(
        exclusions.size <= 512 &&
            exclusions.all { pattern.matches(it) }
    )
    return exclusions
}

internal fun CalendarEvent.schedulingMailBatches(
    recipients: List<String>,
    cancellation: Boolean
): List<Pair<List<String>, List<CalendarEvent>>> {
    // A single occurrence is mailed as one standalone resource to all recipients. Attendees are
    // replaced only for a cancellation.
    if (origin == CalendarEventOrigin.MORGA_LOCAL && !recurrenceId.isNullOrBlank()) {
        val whole = copy(
            recurrenceRule = null,
            recurrenceProperties = "",
            teamOccurrenceOverrides = emptyList(),
            attendees = if (cancellation) recipients else attendees
        )
        return listOf(recipients to listOf(whole))
    }
    if (!calendarId.startsWith(TEAM_CALENDAR_PREFIX)) return listOf(recipients to emptyList())
    if (recurrenceRule.isNullOrBlank()) return listOf(recipients to emptyList())
    val authoritative = copy(teamOccurrenceOverrides = emptyList())
    if (cancellation) {
        // A cancellation sends the bare master without overrides to everyone.
        return listOf(recipients to listOf(authoritative.copy(attendees = recipients)))
    }
    // Recipients who see the same set of overrides share one mail; overrides they
    // don't attend are excluded from their copy of the series.
    return recipients.groupBy { recipient ->
        teamOccurrenceOverrides.filter { occurrence ->
            occurrence.attendees.any { attendee -> attendee.equals(recipient, true) }
        }
    }.map { (visible, batch) ->
        val exclusions = (teamOccurrenceOverrides - visible.toSet()).map { occurrence ->
            (if (allDay) "EXDATE;VALUE=DATE:" else "EXDATE:") + requireNotNull(occurrence.recurrenceId)
        }
        // Records with a series record id keep all non-blank property lines. Others keep only
        // validated EXDATE lines, and throw on bad ones.
        val originalDates = if (teamSeriesRecordId != null) {
            recurrenceProperties.lineSequence().filter(String::isNotBlank).toList()
        } else teamSeriesExclusions(recurrenceProperties, allDay)
        val series = authoritative.copy(recurrenceProperties = (originalDates + exclusions).distinct().joinToString("\r\n"))
        val resources = listOf(series) + visible.map { occurrence ->
            occurrence.copy(uid = uid, organizer = organizer, sequence = sequence)
        }
        batch to resources
    }
}
