/*
 * Draws the invitation preview as one Compose column and keeps no state of its own except the
 * scroll position of the response area. Every flag and proposal value is a MutableState passed in
 * by the caller, which this code reads and writes. Taps, slot picks and drags on the grid change
 * the proposal only while picking mode is on and no send is running. The proposal appears either
 * as editable fields or as read-only text. The send button passes all of this state to
 * sendProposal, and the sending flag turns off the controls while a send runs.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarInvitationDetails
import de.teltedex.caldavmail.domain.InvitationPreviewPlan
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailPreferences
import kotlinx.coroutines.CoroutineScope

// Body of the invitation preview: the summary, the notices, the navigation row with the
// calendar grid, the proposal fields, and the action buttons.
@Composable
internal fun InvitationCalendarPreviewContent(
    invitation: CalendarInvitationDetails,
    temporaryOccurrences: List<CalendarEvent>,
    preview: InvitationPreviewPlan,
    occurrence: CalendarEvent,
    events: InvitationPreviewData,
    desktop: Boolean,
    gridEvents: List<CalendarEvent>,
    preferences: MailPreferences,
    viewWindow: MutableState<CalendarWindow?>,
    sending: MutableState<Boolean>,
    selectedOccurrence: MutableState<CalendarEvent?>,
    picking: MutableState<Boolean>,
    proposalInput: MutableState<InvitationProposalInput?>,
    proposalDraft: MutableState<MailDraft?>,
    proposalSubmitted: MutableState<Boolean>,
    proposalFeedback: MutableState<String?>,
    inspected: MutableState<CalendarEvent?>,
    proposed: CalendarEvent?,
    focusEpoch: MutableState<Long>,
    account: AccountDraft?,
    canCounter: Boolean,
    proposalFallback: (Long, Long) -> Unit,
    expanded: MutableState<Boolean>,
    jobs: CoroutineScope,
    proposalSender: AccountMessageSender?,
    i18n: MorgaI18n,
    deliveryJobs: CoroutineScope,
    chooseDate: MutableState<Boolean>,
    gridReference: MutableState<CalendarEvent?>,
    responseContent: @Composable () -> Unit,
) = Column(modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start) {
        // Long summaries stop after two lines and end in an ellipsis, so the header never pushes
        // the grid down.
        Text(
            invitation.summary,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleMedium,
        )
        // This notice appears only when the caller supplied at least one temporary occurrence.
        if (temporaryOccurrences.isNotEmpty()) {
            Text(
                tr("invitation.preview_temporary"),
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The occurrence line appears only for a series in picking mode, with the date and time
        // both taken from the occurrence's start.
        if (preview.series && picking.value) {
            Text(
                tr(
                    "invitation.preview_occurrence",
                    "date" to calendarInputDate(occurrence.startEpochMillis),
                    "time" to calendarInputTime(occurrence.startEpochMillis),
                ),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The failed flag on the loaded preview data adds an error-coloured notice, but the rest
        // of the preview still renders.
        if (events.failed) {
            Text(
                tr("invitation.preview_incomplete"),
                color = MaterialTheme.colorScheme.error
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The chevron glyph tells a screen reader nothing, so the semantics block gives the
            // button a spoken label from i18n.
            TextButton(
                { goToPreviousWindow(desktop, viewWindow, focusEpoch) },
                modifier = Modifier.semantics { contentDescription = i18n.text("calendar.scroll_previous") },
            ) { Text("\u2039") }
            // The middle button only sets chooseDate. Its label is the start of the current view
            // window, or focusEpoch while the grid has not yet reported a window.
            TextButton({ chooseDate.value = true }) {
                val window = viewWindow.value
                Text(
                    calendarInputDate(
                        window?.fromEpochMillis ?: focusEpoch.value
                    )
                )
            }
            // This mirrors the previous button, and the desktop flag, view window and focus are
            // handed to the same kind of navigation helper.
            TextButton(
                { goToNextWindow(desktop, viewWindow, focusEpoch) },
                modifier = Modifier.semantics { contentDescription = i18n.text("calendar.scroll_next") },
            ) { Text("\u203A") }
        }
        // The grid centres on gridReference when it is set and otherwise on the occurrence. Weight
        // 1f gives it whatever height the column has left over.
        InvitationPreviewCalendarGrid(
            desktop,
            gridEvents,
            gridReference.value ?: occurrence,
            preferences,
            modifier = Modifier.weight(1f),
            focusEpoch.value,
            { viewWindow.value = it },
            {
                // Only events from the "@invitation-preview" calendar that are not the proposal
                // itself can be selected, and only when no send is running. While a send runs,
                // even preview events drop through to inspection. Taps on the proposal event are
                // ignored in both branches.
                if (!sending.value && it.calendarId == "@invitation-preview" &&
                    it.resourceId != "@invitation-time-proposal"
                ) {
                    // The selected occurrence is stored before the branch, so it changes whether
                    // or not picking is on.
                    selectedOccurrence.value = it
                    // In picking mode a tapped occurrence becomes the proposal range with the same
                    // bounds. For example, a 10:00–11:00 occurrence yields a 10:00–11:00 proposal.
                    if (picking.value) {
                        setProposalRange(
                            proposalInput,
                            proposalDraft,
                            proposalSubmitted,
                            proposalFeedback,
                            it,
                            it.startEpochMillis,
                            it.endEpochMillis,
                        )
                    } else {
                        // Outside picking mode, updateProposal gets null in place of a range,
                        // together with the same four proposal states.
                        updateProposal(
                            proposalInput,
                            proposalDraft,
                            proposalSubmitted,
                            proposalFeedback,
                            null,
                        )
                    }
                } else if (it.resourceId != "@invitation-time-proposal") {
                    inspected.value = it
                }
            },
            {
                // An empty slot pick is forwarded only while picking and not sending. The current
                // proposal and the occurrence are passed in so pickProposalTime can work from
                // them.
                if (picking.value && !sending.value) {
                    pickProposalTime(
                        proposed,
                        occurrence,
                        proposalInput,
                        proposalDraft,
                        proposalSubmitted,
                        proposalFeedback,
                        it
                    )
                }
            },
            proposed.takeIf { picking.value && !sending.value },
            {
                // The grid receives the proposed event only while picking and not sending, because
                // takeIf yields null otherwise. This edit callback repeats the same guard before
                // InvitationProposalInput.from turns the changed event into input.
                if (picking.value && !sending.value) {
                    editProposal(
                        proposed, focusEpoch, proposalInput, proposalDraft, proposalSubmitted,
                        proposalFeedback, InvitationProposalInput.from(it),
                    )
                }
            },
        )
        // Editable fields appear only when input exists and picking is on. Because the let returns
        // Unit rather than null, the elvis branch runs only when there is no input or picking is
        // off.
        proposalInput.value?.takeIf { picking.value }?.let { input ->
            InvitationProposalFields(
                input,
                !sending.value
            ) { updated ->
                editProposal(
                    proposed,
                    focusEpoch,
                    proposalInput,
                    proposalDraft,
                    proposalSubmitted,
                    proposalFeedback,
                    updated,
                )
            }
        } ?: proposed?.let {
            // An all-day proposal shows only its start and end dates, joined by an en dash.
            if (it.allDay) {
                Text(
                    "${tr("calendar.all_day")}: ${displayStartDate(it)} \u2013 ${displayEndDate(it)}"
                )
            } else {
                // For a timed proposal, the end is shown with both date and time, so a proposal
                // that crosses midnight still reads correctly.
                Text(
                    tr(
                        "invitation.preview_proposed",
                        "date" to calendarInputDate(it.startEpochMillis),
                        "start" to calendarInputTime(it.startEpochMillis),
                        "end" to "${calendarInputDate(it.endEpochMillis)} ${calendarInputTime(it.endEpochMillis)}",
                    )
                )
            }
        }
        // Feedback is shown until one of the proposal helpers clears it to null.
        proposalFeedback.value?.let {
            Text(it)
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Proposing a new time needs an account, so the toggle is hidden without one. While
            // picking, the same button shows cancel and calls the same helper.
            account?.let {
                TextButton(
                    {
                        pickProposalSlot(
                            occurrence,
                            picking,
                            gridReference,
                            focusEpoch,
                            proposalInput,
                            proposalDraft,
                            proposalSubmitted,
                            proposalFeedback
                        )
                    },
                    enabled = !sending.value
                ) {
                    Text(
                        tr(
                            if (picking.value) {
                                "common.cancel"
                            } else {
                                "calendar.propose_new_time"
                            }
                        )
                    )
                }
            }
            // Closing passes every piece of preview and proposal state to closePreview, so that
            // helper can reset the preview on close.
            TextButton(
                {
                    closePreview(
                        expanded,
                        viewWindow,
                        picking,
                        gridReference,
                        proposalSubmitted,
                        proposalInput,
                        proposalDraft,
                        proposalFeedback
                    )
                },
                enabled = !sending.value
            ) { Text(tr("common.close")) }
        }
        // Sending needs both a proposal and an account. The button stays off while a send runs,
        // after the proposal was submitted, or while the input has an errorKey, and a null input
        // counts as having no error.
        if (proposed != null && account != null) {
            Button(
                {
                    sendProposal(
                        proposed,
                        canCounter,
                        proposalFallback,
                        jobs,
                        proposalInput,
                        expanded,
                        sending,
                        proposalSender,
                        account,
                        invitation,
                        occurrence,
                        i18n,
                        deliveryJobs,
                        proposalDraft,
                        proposalSubmitted,
                        proposalFeedback,
                        picking
                    )
                },
                enabled = !sending.value &&
                        !proposalSubmitted.value &&
                        proposalInput.value?.errorKey == null,
            ) {
                // When canCounter is false, the label offers to open a draft instead of sending.
                // sendProposal also receives proposalFallback for that case.
                Text(
                    tr(
                        if (canCounter) {
                            "invitation.preview_send_proposal"
                        } else {
                            "invitation.preview_open_draft"
                        }
                    )
                )
            }
        }
        // The response content is hidden while picking, so the proposal controls keep the space.
        // Otherwise it is capped at 230 dp and scrolls within that height.
        if (!picking.value) {
            Column(
                Modifier.fillMaxWidth().heightIn(max = 230.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) { responseContent() }
        }
    }
