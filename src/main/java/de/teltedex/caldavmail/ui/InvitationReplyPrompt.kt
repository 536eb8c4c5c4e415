/*
 * Models a closed set of two prompt kinds, each holding data to show and a confirm callback; being
 * sealed, a `when` over it can be exhaustive.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarInvitationDetails
import de.teltedex.caldavmail.domain.InvitationOccurrenceAssignment
import de.teltedex.caldavmail.domain.InvitationOrganizerConflict

sealed interface InvitationReplyPrompt {
    data class Occurrence(
        val invitation: CalendarInvitationDetails?,
        val candidates: List<InvitationOccurrenceAssignment>,
        val confirm: (InvitationOccurrenceAssignment, Boolean) -> Unit,
    ) : InvitationReplyPrompt

    /**
     * Data-class equality includes the lambda, so equal prompts need the same callback instance.
     */
    data class Organizer(
        val conflict: InvitationOrganizerConflict,
        val confirm: () -> Unit,
    ) : InvitationReplyPrompt
}
