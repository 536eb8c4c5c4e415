package de.teltedex.caldavmail.domain

/** A selected existing calendar UID belongs to a different organizer than the invitation. */
class InvitationOrganizerConflict(
    val storedOrganizer: String,
    val invitationOrganizer: String,
    val confirmation: String,
) : IllegalArgumentException()
