package de.teltedex.caldavmail.domain

/**
 * The team calendar and record an invitation UID points at; a REPLY to such a UID answers a team
 * event and goes to the team calendar, not to the local store.
 */
data class TeamInvitationTarget(
    val calendarId: String,
    val recordId: String,
)
