/*
 * Shows an invitee's answer controls under an event's details and hides them from anyone else.
 * Accounts and calendar options load asynchronously. They decide whether the user is an invited
 * attendee and which account and calendar the reply goes through. The three answer buttons and the
 * time proposal launch coroutines that hand the remembered draft, saving and error states to
 * CalendarEventEditorSave.respond and proposeNewTimeSave, and errors those handlers leave in
 * saveError or mailError show below the buttons. When showSeriesReplies is set, a status panel
 * lists the queued per-occurrence series replies and can retry or resolve them.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarMutationType
import de.teltedex.caldavmail.domain.CalendarRecurrenceScope
import de.teltedex.caldavmail.domain.InvitationAnswer
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calendarParticipantAddress
import de.teltedex.caldavmail.domain.defaultCalendarEventReader
import de.teltedex.caldavmail.domain.defaultCalendarEventStore
import de.teltedex.caldavmail.domain.defaultCalendarMutationQueue
import de.teltedex.caldavmail.domain.defaultMessageSender
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.loadStoredAccounts
import de.teltedex.caldavmail.domain.localInvitationAccount
import de.teltedex.caldavmail.domain.resolveUnconfirmedCalendarReply
import de.teltedex.caldavmail.domain.scheduleCalendarMutationSync
import kotlinx.coroutines.launch

/**
 * An invitation's answers in its details (MobileCalendarView.DETAILS), for an attendee who is not
 * the organizer: accept, tentative or decline through [respond], for a recurring event this
 * occurrence, the following ones or the whole series ([CalendarSeriesReplyOptions]), and a new
 * time proposed through [proposeNewTimeSave]. CalDAV answers are queued and reach the server and
 * the organizer with the mutation sync; the following occurrences' replies show their progress in
 * [CalendarSeriesReplyStatus].
 */
@Composable
internal fun CalendarEventAnswers(event: CalendarEvent) {
    // A failed load gives an empty list. Until the load finishes, accounts is also empty, so the
    // first composition usually returns early at the invited check.
    val accounts by produceState(emptyList<AccountDraft>()) { value = runCatching { loadStoredAccounts() }.getOrDefault(emptyList()) }
    val options by produceState(emptyList<AccountCalendarOption>()) { value = loadWorkspaceCalendarOptions() }
    // The account is found in two steps: the calendar option whose id is the event's calendar,
    // then the stored account whose key equals that option's account email, ignoring case.
    val account = options.firstOrNull { it.id == event.calendarId }
        ?.let { option -> accounts.firstOrNull { accountKey(it).equals(option.accountEmail, ignoreCase = true) } }
    // This is empty when no owning account was found, which leaves only the local invitation
    // account to make the user invited.
    val participant = account?.calendarParticipantAddress().orEmpty()
    // && binds tighter than ||. Example: the organizer is a@x, the participant b@x and the
    // attendees list B@X; the organizer differs from the participant and B@X matches ignoring
    // case, so the user counts as invited.
    val invited = event.localInvitationAccount(accounts) != null || participant.isNotBlank() && event.organizer.isNotBlank() &&
        !event.organizer.equals(participant, ignoreCase = true) && event.attendees.any { it.equals(participant, ignoreCase = true) }
    // Returns before any remember below, so those states only exist once the invited check passes.
    if (!invited) return
    // If the options have not loaded or lack this calendar, a local-calendar option is built from
    // the event's own calendar id and source name.
    val option = options.firstOrNull { it.id == event.calendarId } ?: AccountCalendarOption("@morga.local", CalendarCollection(event.calendarId, event.sourceName))
    val scope = rememberCoroutineScope()
    val i18n = LocalMorgaI18n.current
    // Keyed on the event, so a different event gets a fresh draft holding that event as its
    // original.
    val draft = remember(event) { mutableStateOf<CalendarEventDraft?>(CalendarEventDraft(event.startEpochMillis, event.endEpochMillis, event.calendarId, event)) }
    val saving = remember { mutableStateOf(false) }
    val saveError = remember { mutableStateOf<String?>(null) }
    val mailError = remember { mutableStateOf<String?>(null) }
    val showSeriesReplies = remember { mutableStateOf(false) }
    var replyOption by remember { mutableStateOf(CalendarSeriesReplyOption.INSTANCE) }
    var until by remember { mutableStateOf("") }
    var proposing by remember { mutableStateOf(false) }
    // The proposal fields start at the event's own date and times in the editor's input format.
    var date by remember { mutableStateOf(calendarInputDate(event.startEpochMillis)) }
    var from by remember { mutableStateOf(calendarInputTime(event.startEpochMillis)) }
    var to by remember { mutableStateOf(calendarInputTime(event.endEpochMillis)) }
    // An occurrence (recurrence id) counts as recurring as well as the series master (rule).
    val recurring = !event.recurrenceRule.isNullOrBlank() || !event.recurrenceId.isNullOrBlank()
    // A reply for the following occurrences closes the draft; the next answer starts from the event again.
    val base = draft.value ?: CalendarEventDraft(event.startEpochMillis, event.endEpochMillis, event.calendarId, event)
    // The draft's original is preferred, so after a reply the draft's copy of the event is the one
    // answered.
    val shown = base.original ?: event
    // Only SERIES maps to the series scope. INSTANCE and FOLLOWING both save with the instance
    // scope, and FOLLOWING is carried separately through replyOption and the planned occurrences.
    val scopeOf = { choice: CalendarSeriesReplyOption ->
        if (choice == CalendarSeriesReplyOption.SERIES) CalendarRecurrenceScope.SERIES else CalendarRecurrenceScope.INSTANCE
    }
    Column(Modifier.fillMaxWidth()) {
        // The key comes from the status name, for example ACCEPTED gives
        // calendar.participant_status_accepted. The answer buttons build their labels the same
        // way.
        shown.participationStatus?.let { Text(tr("calendar.participant_status_${it.name.lowercase()}")) }
        // The choice is locked while a save runs, so the chosen option cannot change under a
        // running reply.
        if (recurring) CalendarSeriesReplyOptions(replyOption, { replyOption = it }, !saving.value)
        if (replyOption == CalendarSeriesReplyOption.FOLLOWING) {
            // The end date is typed as text and parsed by calendarDatePickerMillis when a
            // FOLLOWING reply is planned.
            OutlinedTextField(until, { until = it }, Modifier.fillMaxWidth(), label = { Text(tr("calendar.end_date")) })
        }
        Row {
            listOf(InvitationAnswer.ACCEPTED, InvitationAnswer.TENTATIVE, InvitationAnswer.DECLINED).forEach { answer ->
                TextButton(enabled = !saving.value, onClick = {
                    saving.value = true
                    scope.launch {
                        // The following occurrences are planned on the server first (up to the end
                        // date when the series has no end of its own).
                        val occurrences = if (replyOption != CalendarSeriesReplyOption.FOLLOWING || account == null) emptyList() else runCatching {
                            // If the series has no end and this field gives none, check throws
                            // with the end-date label as its message. getOrElse then shows that
                            // message, clears saving and stops before anything is saved.
                            defaultCalendarEventReader().planSeriesReply(account, option.calendar, shown, calendarDatePickerMillis(until))
                                .also { check(!it.needsEndDate) { i18n.text("calendar.end_date") } }.occurrences
                        }.getOrElse { saveError.value = it.safeUiError(); saving.value = false; return@launch }
                        // The arguments are positional. Draft, saveError, mailError,
                        // showSeriesReplies and saving are the states shared with this screen; the
                        // other mutableStateOf arguments are fresh and not read here. The window
                        // spans only the event's own time.
                        CalendarEventEditorSave(
                            shown, answer, "", true, replyOption, occurrences, option, base.copy(recurrenceScope = scopeOf(replyOption)),
                            accounts, i18n.text("calendar.no_invitation_account"), i18n.text("calendar.mail_failed"), i18n,
                            defaultMorgaCloudController(), defaultMessageSender(), defaultCalendarEventStore(), defaultCalendarMutationQueue(),
                            false, emptySet(), CalendarWindow(event.startEpochMillis, event.endEpochMillis, "", 0, 1),
                            mutableStateOf(emptyList()), mutableStateOf(0L), mutableStateOf(null), draft, mutableIntStateOf(0),
                            saveError, mailError, mutableStateOf(emptySet()), showSeriesReplies, saving,
                        ).respond()
                    }
                }) { Text(tr("calendar.participant_status_${answer.name.lowercase()}")) }
            }
        }
        // Each press opens or closes the proposal form.
        TextButton(onClick = { proposing = !proposing }) { Text(tr("calendar.propose_new_time")) }
        if (proposing) {
            OutlinedTextField(date, { date = it }, Modifier.fillMaxWidth(), label = { Text(tr("calendar.event_date")) })
            Row {
                OutlinedTextField(from, { from = it }, Modifier.weight(1f), label = { Text(tr("calendar.grid_edit_start")) })
                OutlinedTextField(to, { to = it }, Modifier.weight(1f), label = { Text(tr("calendar.grid_edit_end")) })
            }
            // Both times are parsed on the single date, and the end must be later than the start.
            // For example, 10:00 to 09:00 is rejected, so a proposal cannot run past midnight.
            TextButton(enabled = !saving.value, onClick = {
                val start = calendarInputEpochMillis(date, from)
                val end = calendarInputEpochMillis(date, to)
                if (start == null || end == null || end <= start) {
                    // The end-time label doubles as the error message, and nothing is launched.
                    saveError.value = i18n.text("calendar.grid_edit_end")
                    return@TextButton
                }
                saving.value = true
                scope.launch {
                    // The proposal keeps the answer given so far; without one it accepts at the new time.
                    proposeNewTimeSave(
                        accounts, i18n.text("calendar.no_invitation_account"), defaultCalendarMutationQueue(), option, shown,
                        shown.participationStatus ?: InvitationAnswer.ACCEPTED, start, end, "",
                        base.copy(recurrenceScope = scopeOf(replyOption)), i18n, defaultMorgaCloudController(),
                        mutableStateOf(emptyList()), defaultCalendarEventStore(), false, emptySet(),
                        CalendarWindow(event.startEpochMillis, event.endEpochMillis, "", 0, 1), mutableStateOf(0L),
                        mutableStateOf(null), draft, saveError, saving,
                    )
                    // The form closes only if saveError is still null after the proposal returns.
                    if (saveError.value == null) proposing = false
                }
            }) { Text(tr("invitation.preview_send_proposal")) }
        }
        (saveError.value ?: mailError.value)?.let { Text(it, color = MorgaAppearance.Danger) }
    }
    if (showSeriesReplies.value) {
        // The queue is remembered for as long as the panel stays shown.
        val queue = remember { defaultCalendarMutationQueue() }
        val refresh = remember { mutableIntStateOf(0) }
        // Keyed on the refresh counter, so each increment re-reads the queue's pending mutations
        // and keeps only per-occurrence series replies.
        val pending by produceState(emptyList(), refresh.intValue) {
            value = queue.pending().filter { it.type == CalendarMutationType.RESPOND_SERIES_OCCURRENCE }
        }
        // Retry schedules a mutation sync and re-reads at once. Resolving first awaits
        // resolveUnconfirmedCalendarReply and then re-reads, so the list reflects the resolution.
        CalendarSeriesReplyStatus(
            pending,
            onClose = { showSeriesReplies.value = false },
            onRetry = { scheduleCalendarMutationSync(); refresh.intValue++ },
            onResolveUnconfirmed = { id, sent -> scope.launch { resolveUnconfirmedCalendarReply(queue, id, sent); refresh.intValue++ } },
        )
    }
}
