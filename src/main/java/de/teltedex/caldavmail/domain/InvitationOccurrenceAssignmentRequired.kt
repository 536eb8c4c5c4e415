package de.teltedex.caldavmail.domain

/** The occurrence to update has to be chosen from [candidates] before retrying. */
class InvitationOccurrenceAssignmentRequired(
    val candidates: List<InvitationOccurrenceAssignment>,
) : IllegalArgumentException()
