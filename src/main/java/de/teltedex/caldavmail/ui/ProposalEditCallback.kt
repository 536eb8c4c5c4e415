/*
 * Wraps editProposal as a callback that takes only the edited proposal input, binding the event
 * and the shared Compose state holders it receives on each call.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.MailDraft

internal fun proposalEditCallback(
    event: CalendarEvent?,
    focusEpoch: MutableState<Long>,
    proposalInput: MutableState<InvitationProposalInput?>,
    proposalDraft: MutableState<MailDraft?>,
    proposalSubmitted: MutableState<Boolean>,
    proposalFeedback: MutableState<String?>
): (InvitationProposalInput) -> Unit = { input ->
    editProposal(
        event, focusEpoch, proposalInput, proposalDraft, proposalSubmitted, proposalFeedback, input
    )
}
