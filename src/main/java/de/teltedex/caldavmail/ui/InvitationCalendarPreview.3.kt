/*
 * Keeps the state of an invitation calendar preview dialog in caller-owned Compose `MutableState`
 * cells, which are passed in one by one instead of being bundled into a holder object. Small
 * accessors read or write single cells. Transition functions change several cells together when
 * the preview opens or closes, a date is chosen, or a proposed time is picked or edited. Every
 * change to the proposal goes through `updateProposal`, which also clears the draft, the submitted
 * flag and the feedback that belonged to the earlier input. The composable at the end wraps the
 * preview content in a sized `Surface` and passes all of this state through.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarInvitationDetails
import de.teltedex.caldavmail.domain.InvitationPreviewPlan
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.invitationProposalTimes
import kotlinx.coroutines.CoroutineScope

/**
 * Each accessor below touches exactly one state cell; writing a `MutableState` makes any
 * composable that read it recompose.
 */
private fun readPlan(planState: MutableState<InvitationPreviewPlan?>): InvitationPreviewPlan? = planState.value

private fun writePlan(planState: MutableState<InvitationPreviewPlan?>, plan: InvitationPreviewPlan?) {
	planState.value = plan
}

private fun readPlanError(planErrorState: MutableState<Boolean>): Boolean = planErrorState.value

private fun writePlanError(planErrorState: MutableState<Boolean>, error: Boolean) {
	planErrorState.value = error
}

private fun readExpanded(expandedState: MutableState<Boolean>): Boolean = expandedState.value

internal fun setExpanded(expandedState: MutableState<Boolean>, expanded: Boolean) {
	expandedState.value = expanded
}

internal fun currentViewWindow(viewWindowState: MutableState<CalendarWindow?>): CalendarWindow? = viewWindowState.value

private fun writeViewWindow(viewWindowState: MutableState<CalendarWindow?>, window: CalendarWindow?) {
	viewWindowState.value = window
}

private fun readSelectedOccurrence(selectedOccurrenceState: MutableState<CalendarEvent?>): CalendarEvent? =
	selectedOccurrenceState.value

private fun writeSelectedOccurrence(
	selectedOccurrenceState: MutableState<CalendarEvent?>,
	event: CalendarEvent?,
) {
	selectedOccurrenceState.value = event
}

internal fun isPicking(pickingState: MutableState<Boolean>): Boolean = pickingState.value

internal fun setPicking(pickingState: MutableState<Boolean>, picking: Boolean) {
	pickingState.value = picking
}

internal fun proposalInputOf(proposalInputState: MutableState<InvitationProposalInput?>): InvitationProposalInput? =
	proposalInputState.value

private fun writeProposalInput(
	proposalInputState: MutableState<InvitationProposalInput?>,
	input: InvitationProposalInput?,
) {
	proposalInputState.value = input
}

internal fun isProposalSubmitted(proposalSubmittedState: MutableState<Boolean>): Boolean =
	proposalSubmittedState.value

private fun writeProposalSubmitted(proposalSubmittedState: MutableState<Boolean>, submitted: Boolean) {
	proposalSubmittedState.value = submitted
}

private fun readProposalDraft(proposalDraftState: MutableState<MailDraft?>): MailDraft? = proposalDraftState.value

private fun writeProposalDraft(proposalDraftState: MutableState<MailDraft?>, draft: MailDraft?) {
	proposalDraftState.value = draft
}

private fun readSending(sendingState: MutableState<Boolean>): Boolean = sendingState.value

internal fun setSending(sendingState: MutableState<Boolean>, sending: Boolean) {
	sendingState.value = sending
}

private fun readProposalFeedback(proposalFeedbackState: MutableState<String?>): String? =
	proposalFeedbackState.value

private fun writeProposalFeedback(proposalFeedbackState: MutableState<String?>, feedback: String?) {
	proposalFeedbackState.value = feedback
}

internal fun focusEpochOf(focusEpochState: MutableState<Long>): Long = focusEpochState.value

internal fun setFocusEpoch(focusEpochState: MutableState<Long>, epochMillis: Long) {
	focusEpochState.value = epochMillis
}

internal fun gridReferenceOf(gridReferenceState: MutableState<CalendarEvent?>): CalendarEvent? =
	gridReferenceState.value

private fun writeGridReference(gridReferenceState: MutableState<CalendarEvent?>, event: CalendarEvent?) {
	gridReferenceState.value = event
}

private fun readChooseDate(chooseDateState: MutableState<Boolean>): Boolean = chooseDateState.value

private fun writeChooseDate(chooseDateState: MutableState<Boolean>, chooseDate: Boolean) {
	chooseDateState.value = chooseDate
}

private fun readInspected(inspectedState: MutableState<CalendarEvent?>): CalendarEvent? = inspectedState.value

private fun writeInspected(inspectedState: MutableState<CalendarEvent?>, event: CalendarEvent?) {
	inspectedState.value = event
}

/**
 * Stores the new input and always clears the draft, the submitted flag and the feedback, so a mail
 * built for an earlier proposal can never outlive a change of input. Passing null removes the
 * proposal entirely.
 */
internal fun updateProposal(
	proposalInputState: MutableState<InvitationProposalInput?>,
	proposalDraftState: MutableState<MailDraft?>,
	proposalSubmittedState: MutableState<Boolean>,
	proposalFeedbackState: MutableState<String?>,
	input: InvitationProposalInput?,
) {
	writeProposalInput(proposalInputState, input)
	writeProposalDraft(proposalDraftState, null)
	writeProposalSubmitted(proposalSubmittedState, false)
	writeProposalFeedback(proposalFeedbackState, null)
}

/**
 * Builds a standalone proposal event from `source`. The uid gets a prefix, so source uid "abc"
 * becomes "proposal:abc". The recurrence rule and recurrence id are cleared so the proposal is a
 * single instance, and the description is replaced by a fixed marker.
 */
internal fun setProposalRange(
	proposalInputState: MutableState<InvitationProposalInput?>,
	proposalDraftState: MutableState<MailDraft?>,
	proposalSubmittedState: MutableState<Boolean>,
	proposalFeedbackState: MutableState<String?>,
	source: CalendarEvent,
	start: Long,
	end: Long,
) {
	updateProposal(
		proposalInputState,
		proposalDraftState,
		proposalSubmittedState,
		proposalFeedbackState,
		InvitationProposalInput.from(
			source.copy(
				uid = "proposal:${source.uid}",
				startEpochMillis = start,
				endEpochMillis = end,
				recurrenceRule = null,
				recurrenceId = null,
				description = "@invitation-time-proposal",
			),
		),
	)
}

/**
 * The times come from `proposed` when one exists, otherwise from `occurrence`. The event that gets
 * copied is always `occurrence`, so the uid and the other fields never come from an earlier
 * proposal.
 */
internal fun pickProposalTime(
	proposed: CalendarEvent?,
	occurrence: CalendarEvent,
	proposalInputState: MutableState<InvitationProposalInput?>,
	proposalDraftState: MutableState<MailDraft?>,
	proposalSubmittedState: MutableState<Boolean>,
	proposalFeedbackState: MutableState<String?>,
	picked: Long,
) {
	// `invitationProposalTimes` returns a start/end pair derived from the reference event and the
	// picked epoch, and the pair is destructured here.
	val (start, end) = invitationProposalTimes(proposed ?: occurrence, picked)
	setProposalRange(
		proposalInputState,
		proposalDraftState,
		proposalSubmittedState,
		proposalFeedbackState,
		occurrence,
		start,
		end,
	)
}

internal fun editProposal(
	proposed: CalendarEvent?,
	focusEpochState: MutableState<Long>,
	proposalInputState: MutableState<InvitationProposalInput?>,
	proposalDraftState: MutableState<MailDraft?>,
	proposalSubmittedState: MutableState<Boolean>,
	proposalFeedbackState: MutableState<String?>,
	input: InvitationProposalInput,
) {
	// The grid refocuses only for valid input (`errorKey` null) whose displayed start date differs
	// from the current proposal's. With no current proposal the comparison is made against null.
	// Invalid input is still stored below, so the user's edit is kept without the view jumping.
	if (
		input.errorKey == null &&
		displayStartDate(input.event) != proposed?.let(::displayStartDate)
	) {
		focusEpochState.value = input.event.startEpochMillis
	}
	updateProposal(
		proposalInputState,
		proposalDraftState,
		proposalSubmittedState,
		proposalFeedbackState,
		input,
	)
}

/**
 * Resets the view state: collapsed, no window, not picking, no grid reference.
 */
internal fun closePreview(
	expandedState: MutableState<Boolean>,
	viewWindowState: MutableState<CalendarWindow?>,
	pickingState: MutableState<Boolean>,
	gridReferenceState: MutableState<CalendarEvent?>,
	proposalSubmittedState: MutableState<Boolean>,
	proposalInputState: MutableState<InvitationProposalInput?>,
	proposalDraftState: MutableState<MailDraft?>,
	proposalFeedbackState: MutableState<String?>,
) {
	expandedState.value = false
	viewWindowState.value = null
	pickingState.value = false
	gridReferenceState.value = null
	// A proposal that was already submitted is kept, so its result stays visible after closing.
	// Only an unsent proposal is discarded, which also clears its draft and feedback.
	if (!proposalSubmittedState.value) {
		updateProposal(
			proposalInputState,
			proposalDraftState,
			proposalSubmittedState,
			proposalFeedbackState,
			null,
		)
	}
}

/**
 * The grid reference becomes `event`, which may be null. Focus goes to the start of `event` if it
 * is present, otherwise to the start of `occurrence`. For example, an event starting at epoch 1000
 * focuses 1000 even when the occurrence starts elsewhere.
 */
internal fun openPreview(
	occurrence: CalendarEvent,
	gridReferenceState: MutableState<CalendarEvent?>,
	focusEpochState: MutableState<Long>,
	expandedState: MutableState<Boolean>,
	event: CalendarEvent?,
) {
	gridReferenceState.value = event
	focusEpochState.value = (event ?: occurrence).startEpochMillis
	expandedState.value = true
}

internal fun onDateChosen(
	chooseDateState: MutableState<Boolean>,
	occurrence: CalendarEvent,
	focusEpochState: MutableState<Long>,
	pickingState: MutableState<Boolean>,
	sendingState: MutableState<Boolean>,
	proposed: CalendarEvent?,
	proposalInputState: MutableState<InvitationProposalInput?>,
	proposalDraftState: MutableState<MailDraft?>,
	proposalSubmittedState: MutableState<Boolean>,
	proposalFeedbackState: MutableState<String?>,
	date: String,
) {
	// The date chooser is closed before parsing, so it also closes when the date cannot be parsed.
	chooseDateState.value = false
	// A chosen date is focused at 09:00 on that day.
	val epochMillis = calendarInputEpochMillis(date, "09:00") ?: return
	focusEpochState.value = epochMillis
	// A proposal is picked directly only for all-day occurrences, while picking mode is on and
	// nothing is being sent. Timed occurrences just move the focus, and a time is then picked on
	// the grid.
	if (pickingState.value && occurrence.allDay && !sendingState.value) {
		pickProposalTime(
			proposed,
			occurrence,
			proposalInputState,
			proposalDraftState,
			proposalSubmittedState,
			proposalFeedbackState,
			epochMillis,
		)
	}
}

/**
 * Returns a callback that captures its arguments, so `openPreview` runs only when the callback is
 * invoked. `existing` becomes the grid reference event.
 */
internal fun onOpenPreview(
	existing: CalendarEvent?,
	occurrence: CalendarEvent,
	gridReferenceState: MutableState<CalendarEvent?>,
	focusEpochState: MutableState<Long>,
	expandedState: MutableState<Boolean>,
): () -> Unit = {
	openPreview(occurrence, gridReferenceState, focusEpochState, expandedState, existing)
}

/**
 * Sizes the dialog surface and forwards every argument unchanged to
 * `InvitationCalendarPreviewContent`.
 */
@Composable
internal fun InvitationPreviewDialogContent(
	desktop: Boolean,
	invitation: CalendarInvitationDetails,
	temporaryOccurrences: List<CalendarEvent>,
	preview: InvitationPreviewPlan,
	occurrence: CalendarEvent,
	events: InvitationPreviewData,
	gridEvents: List<CalendarEvent>,
	preferences: MailPreferences,
	viewWindowState: MutableState<CalendarWindow?>,
	sendingState: MutableState<Boolean>,
	selectedOccurrenceState: MutableState<CalendarEvent?>,
	pickingState: MutableState<Boolean>,
	proposalInputState: MutableState<InvitationProposalInput?>,
	proposalDraftState: MutableState<MailDraft?>,
	proposalSubmittedState: MutableState<Boolean>,
	proposalFeedbackState: MutableState<String?>,
	inspectedState: MutableState<CalendarEvent?>,
	proposed: CalendarEvent?,
	focusEpochState: MutableState<Long>,
	account: AccountDraft?,
	canCounter: Boolean,
	proposalFallback: (Long, Long) -> Unit,
	expandedState: MutableState<Boolean>,
	jobs: CoroutineScope,
	proposalSender: AccountMessageSender?,
	i18n: MorgaI18n,
	deliveryJobs: CoroutineScope,
	chooseDateState: MutableState<Boolean>,
	gridReferenceState: MutableState<CalendarEvent?>,
	responseContent: @Composable () -> Unit,
) {
	// The surface takes 90% of the width on desktop and the full width otherwise, and 96% of the
	// height in both cases.
	Surface(
		modifier = Modifier
			.fillMaxWidth(if (desktop) 0.90f else 1f)
			.fillMaxHeight(0.96f),
		color = MaterialTheme.colorScheme.surface,
	) {
		// The arguments are passed by position, and `desktop` comes after `events` here, not first
		// as in this function's own signature. Any reordering must match the callee's parameter
		// order, because same-typed state parameters would not be caught by the compiler.
		InvitationCalendarPreviewContent(
			invitation,
			temporaryOccurrences,
			preview,
			occurrence,
			events,
			desktop,
			gridEvents,
			preferences,
			viewWindowState,
			sendingState,
			selectedOccurrenceState,
			pickingState,
			proposalInputState,
			proposalDraftState,
			proposalSubmittedState,
			proposalFeedbackState,
			inspectedState,
			proposed,
			focusEpochState,
			account,
			canCounter,
			proposalFallback,
			expandedState,
			jobs,
			proposalSender,
			i18n,
			deliveryJobs,
			chooseDateState,
			gridReferenceState,
			responseContent,
		)
	}
}
