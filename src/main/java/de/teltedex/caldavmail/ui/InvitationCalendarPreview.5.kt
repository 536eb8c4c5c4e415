/*
 * Drives the invitation calendar preview: it steps the visible window, switches slot picking on
 * and off for a counter-proposal, and sends that proposal. The functions keep no state of their
 * own. They read and write the caller's MutableState holders through helpers such as setFocusEpoch
 * and setProposalRange. pickProposalSlot sets the proposal range and the focus when picking
 * starts. sendProposal later reads that proposal input and either hands the times to a callback or
 * starts delivery.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarInvitationDetails
import de.teltedex.caldavmail.domain.MailDraft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Moves the focus back by one window: a week on desktop, a day otherwise.
internal fun goToPreviousWindow(
    desktop: Boolean,
    viewWindowState: MutableState<CalendarWindow?>,
    focusEpochState: MutableState<Long>,
) {
    // The step starts from the visible window's start when there is one, and from the stored focus
    // epoch otherwise.
    val window = currentViewWindow(viewWindowState)
    setFocusEpoch(
        focusEpochState,
        calendarDayWindowAt(
            window?.fromEpochMillis ?: focusEpochOf(focusEpochState),
            1,
            if (desktop) -7 else -1,
        ).fromEpochMillis,
    )
}

// Moves the focus forward by one window: a week on desktop, a day otherwise.
internal fun goToNextWindow(
    desktop: Boolean,
    viewWindowState: MutableState<CalendarWindow?>,
    focusEpochState: MutableState<Long>,
) {
    val window = currentViewWindow(viewWindowState)
    setFocusEpoch(
        focusEpochState,
        calendarDayWindowAt(
            window?.fromEpochMillis ?: focusEpochOf(focusEpochState),
            1,
            if (desktop) 7 else 1,
        ).fromEpochMillis,
    )
}

/**
 * Each call flips picking mode, so the same action both opens and closes slot picking.
 */
internal fun pickProposalSlot(
    occurrence: CalendarEvent,
    pickingState: MutableState<Boolean>,
    gridReferenceState: MutableState<CalendarEvent?>,
    focusEpochState: MutableState<Long>,
    proposalInputState: MutableState<InvitationProposalInput?>,
    proposalDraftState: MutableState<MailDraft?>,
    proposalSubmittedState: MutableState<Boolean>,
    proposalFeedbackState: MutableState<String?>,
) {
    val startPicking = !isPicking(pickingState)
    setPicking(pickingState, startPicking)
    if (startPicking) {
        // Seed from the grid selection only when it matches the occurrence's all-day mode.
        val referenceEvent = gridReferenceOf(gridReferenceState)
            ?.takeIf { it.allDay == occurrence.allDay }
            ?: occurrence
        setFocusEpoch(focusEpochState, referenceEvent.startEpochMillis)
        setProposalRange(
            proposalInputState,
            proposalDraftState,
            proposalSubmittedState,
            proposalFeedbackState,
            occurrence,
            referenceEvent.startEpochMillis,
            referenceEvent.endEpochMillis,
        )
    } else if (!isProposalSubmitted(proposalSubmittedState)) {
        updateProposal(
            proposalInputState,
            proposalDraftState,
            proposalSubmittedState,
            proposalFeedbackState,
            null,
        )
    }
}

internal fun sendProposal(
    mappedProposal: CalendarEvent,
    canCounter: Boolean,
    onCounterProposeInvitation: (startMillis: Long, endMillis: Long) -> Unit,
    jobs: CoroutineScope,
    proposalInputState: MutableState<InvitationProposalInput?>,
    expandedState: MutableState<Boolean>,
    sendingState: MutableState<Boolean>,
    proposalSender: AccountMessageSender?,
    account: AccountDraft,
    invitation: CalendarInvitationDetails,
    occurrence: CalendarEvent,
    i18n: MorgaI18n,
    deliveryJobs: CoroutineScope,
    proposalDraftState: MutableState<MailDraft?>,
    proposalSubmittedState: MutableState<Boolean>,
    proposalFeedbackState: MutableState<String?>,
    pickingState: MutableState<Boolean>,
) {
    val input = proposalInputOf(proposalInputState)
    // A proposal input with an error key stops the send. A null input does not stop it.
    if (input?.errorKey != null) {
        return
    }
    val proposedStart = mappedProposal.startEpochMillis
    val proposedEnd = mappedProposal.endEpochMillis
    // Without canCounter, the times go to the callback and the panel collapses. Otherwise the
    // proposal is delivered from a coroutine in jobs.
    if (!canCounter) {
        onCounterProposeInvitation(proposedStart, proposedEnd)
        setExpanded(expandedState, false)
    } else {
        // The flag is set before the coroutine starts; submitProposal resets it after either success
        // or failure.
        setSending(sendingState, true)
        jobs.launch {
            submitProposal(
                proposalSender, account, invitation, occurrence, proposedStart, proposedEnd, i18n, deliveryJobs,
                proposalDraftState, proposalSubmittedState, proposalFeedbackState, pickingState, sendingState,
            )
        }
    }
}
