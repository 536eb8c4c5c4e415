/*
 * Renders a calendar preview for an incoming invitation. It first loads an InvitationPreviewPlan
 * on a background dispatcher, then fetches calendar events for a window around it, counts
 * conflicts and shows a summary, an inline time excerpt, buttons for stored copies and a
 * full-screen dialog. Every piece of UI state is a remembered holder keyed by the invitation and
 * the account key, so changing either resets all of them. The helpers closePreview, openPreview,
 * onOpenPreview, onDateChosen and InvitationPreviewDialogContent receive these holders and mutate
 * them directly, which is how the dialog, the date chooser and this summary stay in step.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarInvitationDetails
import de.teltedex.caldavmail.domain.InvitationPreviewPlan
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calendarBaseUid
import de.teltedex.caldavmail.domain.invitationInlinePreview
import de.teltedex.caldavmail.domain.invitationPreviewConflicts
import de.teltedex.caldavmail.domain.invitationPreviewRange
import de.teltedex.caldavmail.domain.invitationPreviewSameStoredSlot
import de.teltedex.caldavmail.domain.invitationPreviewStoredMatches
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

@Composable
fun InvitationCalendarPreview(
    invitation: CalendarInvitationDetails,
    preferences: MailPreferences,
    desktop: Boolean,
    account: AccountDraft?,
    proposalFallback: (Long, Long) -> Unit,
    eventProvider: (@Composable (MailPreferences, CalendarWindow) -> InvitationPreviewData?)? = null,
    proposalSender: AccountMessageSender? = null,
    importCompletedRevision: Int = 0,
    responseContent: @Composable () -> Unit
) {
    val i18n = LocalMorgaI18n.current
    val jobs = rememberCoroutineScope()
    val deliveryJobs = LocalCalendarCancellationScope.current
    // Each holder is recreated when the invitation or the account key changes; a null account
    // yields a null key, so switching to or from no account also resets state.
    val plan = remember(invitation, account?.let { accountKey(it) }) { mutableStateOf<InvitationPreviewPlan?>(null) }
    val failed = remember(invitation, account?.let { accountKey(it) }) { mutableStateOf(false) }
    val expanded = remember(invitation, account?.let { accountKey(it) }) { mutableStateOf(false) }
    val viewWindow = remember(invitation, account?.let { accountKey(it) }) { mutableStateOf<CalendarWindow?>(null) }
    val selectedOccurrence = remember(invitation, account?.let { accountKey(it) }) { mutableStateOf<CalendarEvent?>(null) }
    val picking = remember(invitation, account?.let { accountKey(it) }) { mutableStateOf(false) }
    val proposalInput = remember(invitation, account?.let { accountKey(it) }) { mutableStateOf<InvitationProposalInput?>(null) }
    val proposalSubmitted = remember(invitation, account?.let { accountKey(it) }) { mutableStateOf(false) }
    val proposalDraft = remember(invitation, account?.let { accountKey(it) }) { mutableStateOf<MailDraft?>(null) }
    val sending = remember(invitation, account?.let { accountKey(it) }) { mutableStateOf(false) }
    val proposalFeedback = remember(invitation, account?.let { accountKey(it) }) { mutableStateOf<String?>(null) }
    // The plan loads once per invitation and account key. CancellationException is rethrown so a
    // key change or leaving composition cancels the load instead of marking it failed; any other
    // exception sets failed.
    LaunchedEffect(invitation, account?.let { accountKey(it) }) {
        try {
            plan.value = withContext(Dispatchers.Default) { loadInvitationPreviewPlan(invitation) }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            failed.value = true
        }
    }
    val ready = plan.value
    // Until a plan exists only a status line is drawn, so every holder below is first created
    // after the plan has loaded.
    if (ready == null) {
        androidx.compose.material3.Text(
            if (failed.value) tr("invitation.preview_failed")
            else tr("invitation.preview_loading")
        )
        return
    }
    // A user-selected occurrence replaces the plan's event as the subject of the excerpt, the
    // conflict range and the proposal checks.
    val previewOccurrence = selectedOccurrence.value ?: ready.event
    // The start epoch only seeds the holder; later changes to previewOccurrence do not reset
    // focusEpoch, because its keys are only the invitation and the account.
    val focusEpoch = remember(invitation, account?.let { accountKey(it) }) { mutableStateOf(previewOccurrence.startEpochMillis) }
    val gridReference = remember(invitation, account?.let { accountKey(it) }) { mutableStateOf<CalendarEvent?>(null) }
    val chooseDate = remember(invitation, account?.let { accountKey(it) }) { mutableStateOf(false) }
    val inspected = remember(invitation, account?.let { accountKey(it) }) { mutableStateOf<CalendarEvent?>(null) }
    // Countering needs an account, a non-blank organizer and the account's address among the
    // attendees, compared ignoring case.
    val canCounter = account != null &&
        invitation.organizer.isNotBlank() &&
        invitation.attendees.any { it.equals(account.emailAddress, ignoreCase = true) }
    // For example, a plan spanning 1000..5000, an excerpt range of (2000, 6000) and no navigated
    // window give a loaded window of 1000..6000. The Long.MAX_VALUE and 0 fallbacks keep a null
    // viewWindow out of minOf and maxOf.
    val range = invitationPreviewRange(previewOccurrence, preferences)
    // The loaded window covers the plan, the excerpt and any window the user navigated to.
    val previewWindow = CalendarWindow(
        minOf(ready.from, range.first, viewWindow.value?.fromEpochMillis ?: Long.MAX_VALUE),
        maxOf(ready.to, range.second, viewWindow.value?.toEpochMillis ?: 0L),
        "",
        0,
        1
    )
    // A supplied provider wins; if it is absent or returns null, events come from
    // rememberInvitationEvents for the same window, filtered by the invitation uid.
    val events = eventProvider?.invoke(preferences, previewWindow)
        ?: rememberInvitationEvents(preferences, previewWindow, invitation.uid)
    // Method matching trims and upper-cases with Locale.ROOT, so " publish " or a blank method
    // counts as attachment-only when the invitation is not actionable.
    val attachmentSafeMethods = setOf("", "PUBLISH")
    val attachmentOnly = !invitation.actionable &&
        invitation.method.trim().uppercase(Locale.ROOT) in attachmentSafeMethods
    // For attachment-only invitations, events whose base uid equals the invitation's are dropped,
    // so an already imported copy is not counted as a conflict with itself.
    val comparisonEvents = if (attachmentOnly) {
        events.events.filterNot { calendarBaseUid(it) == invitation.uid }
    } else {
        events.events
    }
    // The third argument is true only when loading finished without failure, so a partial load is
    // reported as such.
    val conflicts = invitationPreviewConflicts(
        ready,
        comparisonEvents,
        events.ready && !events.failed,
        preferences.invitationPreviewIncludeFree
    )
    val proposed = proposalInput.value?.event
    // Keyed only on the revision, so the initial 0 does nothing and each later increment closes
    // the dialog and clears proposal state.
    LaunchedEffect(importCompletedRevision) {
        if (importCompletedRevision > 0) {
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
        }
    }
    // Matches are searched in both the windowed events and the separately stored events.
    val matches = invitationPreviewStoredMatches(invitation, previewOccurrence, events.events + events.stored, attachmentOnly)
    // Stored single copies of the same kind (exception or plain) as the previewed occurrence.
    val storedOccurrences = if (ready.series && previewOccurrence.recurrenceId.isNullOrBlank()) {
        // A series previewed at its master (no recurrence id) lists no stored single copies.
        emptyList()
    } else {
        matches.filter { event ->
            event.recurrenceRule.isNullOrBlank() &&
                event.recurrenceId.isNullOrBlank() == previewOccurrence.recurrenceId.isNullOrBlank()
        }
    }
    // A stored copy that is also inside the loaded window would appear twice; calendar id, uid and
    // start together collapse it to one entry.
    val existingOccurrences = (events.events + storedOccurrences)
        .distinctBy { Triple(it.calendarId, it.uid, it.startEpochMillis) }
    // Plan occurrences already present in some calendar slot are left out; for attachment-only
    // invitations every plan occurrence is kept.
    val temporaryOccurrences = ready.occurrences.filterNot { occurrence ->
        !attachmentOnly && existingOccurrences.any { existing ->
            invitationPreviewSameStoredSlot(occurrence, existing)
        }
    }
    val shownEvents = existingOccurrences + temporaryOccurrences + listOfNotNull(proposed)
    // While picking, a proposal with exactly the previewed occurrence's start and end hides that
    // occurrence, so only the proposal occupies the slot in the grid.
    val gridEvents = shownEvents.let { allEvents ->
        if (picking.value && proposed != null && proposed.startEpochMillis == previewOccurrence.startEpochMillis && proposed.endEpochMillis == previewOccurrence.endEpochMillis) {
            allEvents.filterNot { it == previewOccurrence }
        } else {
            allEvents
        }
    }
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        androidx.compose.material3.Text(
            tr("invitation.preview_title"),
            style = androidx.compose.material3.MaterialTheme.typography.titleSmall
        )
        // Calendar names fall back to the calendar id when blank, and repeats are collapsed before
        // joining.
        val existingCalendars = matches
            .map { event -> event.sourceName.ifBlank { event.calendarId } }
            .distinct()
        if (existingCalendars.isNotEmpty()) {
            androidx.compose.material3.Text(
                tr("invitation.import_existing", "calendar" to existingCalendars.joinToString(", ")),
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall
            )
        }
        // Loading takes precedence; the incomplete warning appears only once loading finished with
        // a failure.
        if (!events.ready) {
            androidx.compose.material3.Text(tr("invitation.preview_loading"))
        } else if (events.failed) {
            androidx.compose.material3.Text(
                tr("invitation.preview_incomplete"),
                color = androidx.compose.material3.MaterialTheme.colorScheme.error
            )
        }
        when {
            // Branch order matters: a loaded series always shows its counts, even after a failed
            // load, while a single event shows busy on any conflict and free only when loading did
            // not fail. Before loading nothing is shown here.
            ready.series && events.ready -> {
                androidx.compose.material3.Text(
                    tr("invitation.preview_series", "conflicts" to conflicts.conflicts, "count" to conflicts.checked)
                )
                androidx.compose.material3.Text(
                    tr("invitation.preview_range", "from" to calendarInputDate(ready.from), "to" to calendarInputDate(ready.to - 1)),
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                )
                if (ready.limited) androidx.compose.material3.Text(
                    tr("invitation.preview_limited"),
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                )
            }

            events.ready && conflicts.conflicts > 0 ->
                androidx.compose.material3.Text(tr("invitation.preview_busy"))

            events.ready && !events.failed ->
                androidx.compose.material3.Text(tr("invitation.preview_free"))
        }
        // The excerpt uses the same range that widened the loaded window. Events carrying the
        // proposal resource id are left out of it.
        if (invitationInlinePreview(previewOccurrence)) {
            val (excerptFrom, excerptTo) = range
            androidx.compose.material3.Text(
                "${calendarInputDate(excerptFrom)} ${calendarInputTime(excerptFrom)} – ${calendarInputDate(excerptTo)} ${calendarInputTime(excerptTo)}",
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall
            )
            InvitationTimeExcerpt(
                previewOccurrence,
                shownEvents.filterNot { it.resourceId == "@invitation-time-proposal" },
                preferences
            )
        }
        // One button per stored single copy. Attachment-only previews list only copies lying
        // wholly outside the excerpt range; otherwise copies in the same slot as the previewed
        // occurrence are skipped.
        storedOccurrences
            .filter { event ->
                if (attachmentOnly) {
                    event.startEpochMillis >= range.second || event.endEpochMillis <= range.first
                } else {
                    !invitationPreviewSameStoredSlot(previewOccurrence, event)
                }
            }
            .forEach { event ->
                androidx.compose.material3.TextButton(
                    onClick = {
                        onOpenPreview(
                            event,
                            previewOccurrence,
                            gridReference,
                            focusEpoch,
                            expanded
                        )()
                    }
                ) {
                    val startDate = calendarInputDate(event.startEpochMillis)
                    val endDate = calendarInputDate(event.endEpochMillis)
                    // All-day events use the display date helpers. A timed event omits the end
                    // date when it ends on its start date, for example "date 09:00–10:00".
                    val time = if (event.allDay) {
                        "${displayStartDate(event)} – ${displayEndDate(event)}"
                    } else {
                        "$startDate ${calendarInputTime(event.startEpochMillis)}–${if (startDate == endDate) "" else "$endDate "}${calendarInputTime(event.endEpochMillis)}"
                    }
                    androidx.compose.material3.Text("${event.title} · $time")
                }
            }
        // The first stored copy is handed over as the reference occurrence, except for
        // attachment-only invitations, which pass none.
        androidx.compose.material3.TextButton(
            onClick = {
                openPreview(
                    previewOccurrence,
                    gridReference,
                    focusEpoch,
                    expanded,
                    if (attachmentOnly) null else storedOccurrences.firstOrNull()
                )
            }
        ) {
            androidx.compose.material3.Text(tr("invitation.preview_open"))
        }
    }
    // The chooser starts on the date of focusEpoch. Choosing a date hands every proposal holder to
    // onDateChosen, while dismissing only hides the chooser.
    if (chooseDate.value) {
        SingleDateSelectionDialog(
            calendarInputDate(focusEpoch.value),
            tr("invitation.preview_open"),
            { chooseDate.value = false },
            { selected ->
                onDateChosen(
                    chooseDate,
                    previewOccurrence,
                    focusEpoch,
                    picking,
                    sending,
                    proposed,
                    proposalInput,
                    proposalDraft,
                    proposalSubmitted,
                    proposalFeedback,
                    selected
                )
            }
        )
    }
    // Shows details of an event the dialog content set as inspected; the body scrolls once it
    // exceeds 360 dp, and blank location or description lines are omitted.
    inspected.value?.let { event ->
        AlertDialog(
            onDismissRequest = { inspected.value = null },
            title = { androidx.compose.material3.Text(event.title) },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 360.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    androidx.compose.material3.Text(
                        "${calendarInputDate(event.startEpochMillis)} · ${calendarInputTime(event.startEpochMillis)}–${calendarInputTime(event.endEpochMillis)}"
                    )
                    if (event.location.isNotBlank()) {
                        androidx.compose.material3.Text(event.location)
                    }
                    if (event.description.isNotBlank()) {
                        androidx.compose.material3.Text(event.description)
                    }
                }
            },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = { inspected.value = null }) {
                    androidx.compose.material3.Text(tr("common.close"))
                }
            }
        )
    }
    // The full dialog ignores the platform default width, and dismissing it resets the same
    // holders as an import does.
    if (expanded.value) {
        Dialog(
            onDismissRequest = {
                // The preview stays open while a proposal is being sent.
                if (!sending.value) {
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
                }
            },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // All holders are passed by reference, so changes made inside the dialog recompose
            // this summary with the new occurrence, window and proposal.
            InvitationPreviewDialogContent(
                desktop,
                invitation,
                temporaryOccurrences,
                ready,
                previewOccurrence,
                events,
                gridEvents,
                preferences,
                viewWindow,
                sending,
                selectedOccurrence,
                picking,
                proposalInput,
                proposalDraft,
                proposalSubmitted,
                proposalFeedback,
                inspected,
                proposed,
                focusEpoch,
                account,
                canCounter,
                proposalFallback,
                expanded,
                jobs,
                proposalSender,
                i18n,
                deliveryJobs,
                chooseDate,
                gridReference,
                responseContent
            )
        }
    }
}
