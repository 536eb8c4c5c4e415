/*
 * Helpers for the calendar preview of an incoming invitation. They decide whether an event fits an
 * inline preview, test overlap and same-meeting identity, pick the stored copies that match an
 * invitation, and widen an event into a lookup window using the user's margins.
 * invitationPreviewConflicts ties them together: it drops events that should not block the slot,
 * then counts the plan's occurrences that overlap any remaining event.
 */
package de.teltedex.caldavmail.domain

internal const val InvitationPreviewSource = "@invitation-preview"

/**
 * Inline preview needs a timed event lasting at most 8 hours (28,800,000 ms) whose start and end
 * give the same invitationPreviewDay. For example, 22:00–02:00 lasts only 4 hours but can still
 * fail the day check.
 */
internal fun invitationInlinePreview(event: CalendarEvent): Boolean =
    !event.allDay &&
        event.endEpochMillis >= event.startEpochMillis &&
        event.endEpochMillis - event.startEpochMillis <= 8 * 60 * 60 * 1000L &&
        invitationPreviewDay(event.startEpochMillis) == invitationPreviewDay(event.endEpochMillis)

/**
 * An event whose end is not after its start counts as 1 ms long, so a zero-length event at 10:00
 * still overlaps a 09:00–11:00 event. Intervals are half-open, so back-to-back events do not
 * overlap.
 */
internal fun invitationPreviewOverlaps(first: CalendarEvent, other: CalendarEvent): Boolean =
    first.startEpochMillis < maxOf(other.endEpochMillis, other.startEpochMillis + 1) &&
        other.startEpochMillis < maxOf(first.endEpochMillis, first.startEpochMillis + 1)

/**
 * A blank base UID never matches. Organizers are compared trimmed and case-insensitively.
 */
internal fun invitationPreviewSameMeeting(first: CalendarEvent, other: CalendarEvent): Boolean =
    first.calendarBaseUid().isNotBlank() &&
        first.calendarBaseUid() == other.calendarBaseUid() &&
        first.organizer.trim().equals(other.organizer.trim(), ignoreCase = true)

/**
 * Keeps stored events that are neither cancelled nor declined and that refer to this invitation.
 * Duplicates share calendar, UID and start. The order puts the highest sequence first, then
 * accepted copies, then earlier starts.
 */
internal fun invitationPreviewStoredMatches(
    invitation: CalendarInvitationDetails,
    occurrence: CalendarEvent,
    candidates: List<CalendarEvent>,
    attachmentOnly: Boolean,
): List<CalendarEvent> =
    candidates.asSequence()
        .filter { candidate ->
            candidate.cancellation == null &&
                candidate.participationStatus != InvitationAnswer.DECLINED &&
                when {
                    !attachmentOnly ->
                        candidate.calendarEventMatches(
                            invitation.uid,
                            invitation.organizer,
                            occurrence.recurrenceId.orEmpty(),
                            invitation.recurrenceTimeZone(),
                        )
                    // With attachmentOnly set, the base UID must equal the invitation UID exactly.
                    candidate.calendarBaseUid() != invitation.uid -> false
                    // Without a recurrence ID on the occurrence, every copy with a matching UID
                    // qualifies.
                    occurrence.recurrenceId.isNullOrBlank() -> true
                    else -> candidate.recurrenceId == occurrence.recurrenceId
                }
        }
        .distinctBy { Triple(it.calendarId, it.uid, it.startEpochMillis) }
        .sortedWith(compareByDescending<CalendarEvent> { it.sequence }
            .thenByDescending { it.participationStatus == InvitationAnswer.ACCEPTED }
            .thenBy { it.startEpochMillis })
        .toList()

/**
 * Requires identical timing and all-day flag. Either both events carry a recurrence ID or neither
 * does.
 */
internal fun invitationPreviewSameStoredSlot(preview: CalendarEvent, stored: CalendarEvent): Boolean =
    preview.startEpochMillis == stored.startEpochMillis &&
        preview.endEpochMillis == stored.endEpochMillis &&
        preview.allDay == stored.allDay &&
        preview.recurrenceId.isNullOrBlank() == stored.recurrenceId.isNullOrBlank() &&
        stored.calendarEventMatches(
            preview.calendarBaseUid(),
            preview.organizer,
            preview.recurrenceId.orEmpty(),
            preview.timeZoneId,
        )

internal fun invitationPreviewRange(
    event: CalendarEvent,
    preferences: MailPreferences,
): Pair<Long, Long> {
    // Margins are clamped to 0–240 minutes, so a setting of 300 becomes 14,400,000 ms.
    val before = preferences.invitationPreviewBeforeMinutes.coerceIn(0, 240) * 60_000L
    val after = preferences.invitationPreviewAfterMinutes.coerceIn(0, 240) * 60_000L
    return event.startEpochMillis - before to event.endEpochMillis + after
}

internal fun invitationPreviewConflicts(
    plan: InvitationPreviewPlan,
    events: List<CalendarEvent>,
    loaded: Boolean,
    includeFree: Boolean = false,
): InvitationPreviewConflicts {
    val blocking = events.filter { event ->
        (includeFree || event.showAs != CalendarShowAs.FREE) &&
            event.cancellation == null &&
            event.participationStatus != InvitationAnswer.DECLINED &&
            !invitationPreviewSameMeeting(plan.event, event)
    }
    // Counts occurrences, not blockers, so an occurrence hitting two events adds one.
    val conflicts = plan.occurrences.count { occurrence ->
        blocking.any { invitationPreviewOverlaps(occurrence, it) }
    }
    // The result is complete only if the events were loaded and the plan was not limited.
    return InvitationPreviewConflicts(
        conflicts,
        plan.occurrences.size,
        loaded && !plan.limited,
    )
}
