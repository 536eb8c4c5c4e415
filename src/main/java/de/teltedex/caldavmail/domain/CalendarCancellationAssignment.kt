/*
 * Decides whether a cancellation invitation belongs to a stored CalDAV event even though the
 * invitation's UID or organizer differs from the event's. It returns true when the normal
 * cancellation match succeeds under the event's base UID, or when the normalized titles agree.
 */
package de.teltedex.caldavmail.domain

fun cancellationAssignmentCandidate(
  ownEmail: String,
  event: CalendarEvent,
  invitation: CalendarInvitationDetails,
): Boolean {
  // Only CalDAV events qualify, and only if the user is an attendee and the all-day flags match.
  if (
    event.origin != CalendarEventOrigin.CALDAV ||
    event.resourceId.isBlank() ||
    calendarMailEtagIdentity(event.etag) == null ||
    event.organizer.isBlank() ||
    event.attendees.none { it.equals(ownEmail, ignoreCase = true) } ||
    event.allDay != invitation.allDay
  ) {
    return false
  }
  // Without an invitation recurrence ID, both sides must be non-recurring. With one, both
  // recurrence IDs must match, each read in its own time zone.
  if (invitation.recurrenceId.isBlank()) {
    if (
      invitation.recurrenceRule.isNotBlank() ||
      !event.recurrenceId.isNullOrBlank() ||
      !event.recurrenceRule.isNullOrBlank() ||
      event.recurrenceProperties.isNotBlank()
    ) {
      return false
    }
  } else if (
    event.recurrenceId.isNullOrBlank() ||
    !calendarRecurrenceMatches(
      event.recurrenceId,
      event.timeZoneId,
      invitation.recurrenceId,
      recurrenceTimeZone(invitation),
    )
  ) {
    return false
  }
  val uidMismatch = calendarBaseUid(event) != invitation.uid
  val organizerMismatch = !event.organizer.equals(invitation.organizer, ignoreCase = true)
  // An exact UID and organizer match is handled elsewhere, so it is not a candidate here.
  if (!uidMismatch && !organizerMismatch) return false
  // If only the organizer differs, an invitation with an older sequence is rejected.
  if (!uidMismatch && invitation.sequence < event.sequence) return false
  // For an occurrence with a foreign UID, the normal match is retried as if the invitation carried
  // the event's base UID.
  if (
    invitation.recurrenceId.isNotBlank() &&
    uidMismatch &&
    calendarCancellationMatches(
      ownEmail,
      event,
      invitation.copy(uid = calendarBaseUid(event)),
    )
  ) {
    return true
  }
  // For example, "Re: Abgesagt: Team  Sync" normalizes to "team sync", which has enough letters or
  // digits to count.
  val title = cancellationAssignmentTitle(event.title)
  return title.count(Char::isLetterOrDigit) >= 3 &&
    title == cancellationAssignmentTitle(invitation.summary)
}

fun cancellationAssignmentTitle(title: String): String =
  title.trim()
    .replace(
      Regex(
        "^(?:(?:abgesagt|absage|cancelled|canceled|wg|fw|fwd|aw|re)\\s*:\\s*)+",
        RegexOption.IGNORE_CASE,
      ),
      "",
    )
    .replace(Regex("\\s+"), " ")
    .trim()
    .lowercase()
