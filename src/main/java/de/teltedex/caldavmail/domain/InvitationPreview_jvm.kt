/*
 * Builds what an invitation preview shows: a single tentative event, or a series expanded into
 * occurrences with a time window and a truncation flag. invitationPreviewPlan reads the raw
 * calendar, or a fallback built from the invitation fields, and picks the master component. It
 * then either returns one event or expands the series through expandLocalSeries, merging
 * overrides. invitationProposalTimes turns a picked instant into a proposed start and end.
 */
package de.teltedex.caldavmail.domain

import java.time.ZoneId

/**
 * Timed events keep their duration, with at least one second; a one-hour event picked at P gives P
 * to P+3600000, and a zero-length event gets 1000 ms.
 */
fun invitationProposalTimes(event: CalendarEvent, picked: Long): Pair<Long, Long> =
    if (!event.allDay) picked to picked + (event.endEpochMillis - event.startEpochMillis).coerceAtLeast(1000L)
    else {
        // An invalid or unknown zone id falls back to the system default zone.
        val zone = runCatching { ZoneId.of(event.timeZoneId) }.getOrElse { ZoneId.systemDefault() }
        // All-day span in whole calendar days, at least 1; a start on the 3rd and an end on the
        // 5th gives 2.
        val days = java.time.temporal.ChronoUnit.DAYS.between(
            java.time.Instant.ofEpochMilli(event.startEpochMillis).atZone(zone).toLocalDate(),
            java.time.Instant.ofEpochMilli(event.endEpochMillis).atZone(zone).toLocalDate(),
        ).coerceAtLeast(1)
        // The picked day is read in the system zone, while both midnights are taken in the event's
        // zone.
        val start = java.time.Instant.ofEpochMilli(picked).atZone(ZoneId.systemDefault()).toLocalDate()
        val end = start.plusDays(days)
        start.atStartOfDay(zone).toInstant().toEpochMilli() to
            end.atStartOfDay(zone).toInstant().toEpochMilli()
    }

fun invitationPreviewDay(stamp: Long): String =
    java.time.Instant.ofEpochMilli(stamp).atZone(ZoneId.systemDefault()).toLocalDate().toString()

fun invitationPreviewPlan(invitation: CalendarInvitationDetails, now: Long): InvitationPreviewPlan {
    // Every previewed event is tentative, carries the preview calendar id and has its cancellation
    // cleared.
    fun asPreview(event: CalendarEvent) = event.copy(
        calendarId = "@invitation-preview",
        cancellation = null,
        participationStatus = InvitationAnswer.TENTATIVE,
        showAs = CalendarShowAs.TENTATIVE,
    )
    // Used when there is no raw calendar, or when no parsed component matches the invitation's
    // recurrence id; blank recurrence strings become null.
    val fallback = CalendarEvent(
        uid = invitation.uid,
        calendarId = "@invitation-preview",
        title = invitation.summary,
        description = invitation.description,
        location = invitation.location,
        startEpochMillis = invitation.startEpochMillis,
        endEpochMillis = invitation.endEpochMillis,
        timeZoneId = invitation.timeZoneId,
        organizer = invitation.organizer,
        attendees = invitation.attendees,
        sequence = invitation.sequence,
        recurrenceRule = invitation.recurrenceRule.takeIf(String::isNotBlank),
        recurrenceId = invitation.recurrenceId.takeIf(String::isNotBlank),
        allDay = invitation.allDay,
        participationStatus = InvitationAnswer.TENTATIVE,
        showAs = CalendarShowAs.TENTATIVE,
    )
    val parsed = if (invitation.rawCalendar.isBlank()) listOf(fallback)
    else readCalendarFile(invitation.rawCalendar)
        .filter { calendarBaseUid(it) == invitation.uid }
    // Throws IllegalArgumentException when the raw calendar has no component with the invitation's
    // base uid.
    require(parsed.isNotEmpty()) { "The invitation has no matching calendar component." }
    // Prefers the master component (no recurrence id), else the first match.
    val selected = parsed.firstOrNull {
        it.recurrenceId.isNullOrBlank()
    } ?: parsed.first()
    // A series only when the invitation targets the whole series and the master has an RRULE or
    // RDATE.
    val series = invitation.recurrenceId.isBlank() && (
        !selected.recurrenceRule.isNullOrBlank() || selected.recurrenceProperties.contains("RDATE", ignoreCase = true)
    )
    if (!series) {
        // A blank invitation recurrence id matches a component whose recurrence id is null; the
        // end is kept at least 1 ms after the start.
        val event = asPreview(parsed.firstOrNull { (it.recurrenceId ?: "") == invitation.recurrenceId } ?: fallback)
        return InvitationPreviewPlan(event, listOf(event), event.startEpochMillis, event.endEpochMillis.coerceAtLeast(event.startEpochMillis + 1), false, false)
    }
    // "FREQ=WEEKLY;COUNT=5" becomes {FREQ=WEEKLY, COUNT=5}; keys are uppercased and parts without
    // '=' are dropped.
    val rule = selected.recurrenceRule.orEmpty().removePrefix("RRULE:")
        .split(';').mapNotNull { part -> part.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0].uppercase() to it[1] } }.toMap()
    val zone = runCatching { ZoneId.of(selected.timeZoneId) }.getOrElse { ZoneId.systemDefault() }
    val seed = java.time.Instant.ofEpochMilli(selected.startEpochMillis).atZone(zone)
    // An RDATE-only series is never endless.
    val endless = !rule.containsKey("COUNT") && !rule.containsKey("UNTIL") && !selected.recurrenceRule.isNullOrBlank()
    val from = if (endless) maxOf(selected.startEpochMillis, now) else selected.startEpochMillis
    // Caps expansion by frequency; a missing or other FREQ allows 400 years.
    val hardEnd = when (rule["FREQ"]) {
        "DAILY" -> seed.plusDays(10_000).toInstant().toEpochMilli()
        "WEEKLY" -> seed.plusWeeks(10_000).toInstant().toEpochMilli()
        "MONTHLY" -> seed.plusMonths(2_400).toInstant().toEpochMilli()
        else -> seed.plusYears(400).toInstant().toEpochMilli()
    }
    // Handles UTC, date-only (the whole day, up to the next midnight) and floating forms; the
    // extra millisecond turns the inclusive UNTIL into an exclusive bound. Parse errors propagate.
    val rawUntil = rule["UNTIL"]?.let { value ->
        if (value.endsWith("Z")) java.time.LocalDateTime.parse(value.dropLast(1), java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")).toInstant(java.time.ZoneOffset.UTC)
        else if (value.length == 8) java.time.LocalDate.parse(value, java.time.format.DateTimeFormatter.BASIC_ISO_DATE).plusDays(1).atStartOfDay(zone).toInstant()
        else java.time.LocalDateTime.parse(value, java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")).atZone(zone).toInstant()
    }?.plusMillis(1)?.toEpochMilli()
    // Endless series show one year from now; bounded ones end at the earlier of the cap and UNTIL.
    var to = if (endless) java.time.Instant.ofEpochMilli(now).atZone(zone).plusYears(1).toInstant().toEpochMilli() else minOf(hardEnd, rawUntil ?: hardEnd)
    val overrides = parsed.filter { !it.recurrenceId.isNullOrBlank() }
    val generated = expandLocalSeries(selected, overrides.mapNotNull { it.recurrenceId }, from, to)
    val movedVisibleOverrides = overrides.filter { it.cancellation == null && it.startEpochMillis < to && it.endEpochMillis > from }
    // Deduplicates by recurrence id and start, sorts, and keeps at most 2000.
    val occurrences = (generated + movedVisibleOverrides).filter { it.cancellation == null }.distinctBy { it.recurrenceId to it.startEpochMillis }.sortedBy { it.startEpochMillis }.take(2000).map(::asPreview)
    val count = rule["COUNT"]?.toIntOrNull()
    // Recounts the plain RRULE up to the cap; a failure yields null, which counts as a mismatch.
    val effectiveCount = count?.let {
        runCatching {
            expandLocalSeries(selected.copy(recurrenceProperties = ""), emptyList(), selected.startEpochMillis, hardEnd).size
        }.getOrNull()
    }
    val truncated = if (endless) true else (generated + movedVisibleOverrides).size > 2000 || (rawUntil != null && rawUntil > hardEnd) || count != null && effectiveCount != count
    val event = occurrences.firstOrNull() ?: asPreview(selected)
    // Endless implies truncated, so this runs only for bounded series, narrowing the window to the
    // latest occurrence end.
    if (!truncated || !endless) occurrences.maxOfOrNull { it.endEpochMillis.coerceAtLeast(it.startEpochMillis + 1) }?.let { to = it }
    return InvitationPreviewPlan(event, occurrences, from, to, true, truncated)
}
