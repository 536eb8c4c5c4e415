package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.CalendarInvitationDetails
import de.teltedex.caldavmail.domain.InvitationAnswer
import de.teltedex.caldavmail.domain.MailMessageSummary
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.inboxFolderId
import de.teltedex.caldavmail.domain.defaultInvitationResponder
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.rememberedOccurrenceAssignment
import de.teltedex.caldavmail.domain.rememberedSeriesLink
import de.teltedex.caldavmail.domain.withLinkedInvitationCalendar
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The invitation a mail carries, as the reader shows it: the calendar preview against the user's
 * calendars (team calendars read through the cloud controller) and, for a request addressed to
 * the account, the answers. An answer goes through the account's invitation responder, which puts
 * the event with the answer into the account's calendar and mails the reply to the organizer; the
 * first commit's MailInvitationReplies runs it: the reader is left at once, a second answer to the
 * same mail is refused while one is in flight, and the outcome shows above the folder's list.
 * A published event (no answer asked) whose mail carries it as its one calendar file is added to
 * the account's calendar through the first commit's MailCalendarImportDialog; a finished import
 * tells the preview, which reads the calendars again.
 */
@Composable
internal fun MailReaderInvitation(
    state: MailWorkspaceState,
    message: MailMessageSummary,
    invitation: CalendarInvitationDetails,
    replies: MailInvitationReplies,
    onBack: () -> Unit,
) {
    val preferences by produceState<MailPreferences?>(null) {
        value = withContext(Dispatchers.IO) { defaultPreferencesStore().load() }
    }
    val ready = preferences ?: return
    // A mail account whose invitations go to another account's calendar (chosen in Mail settings)
    // previews, answers and imports with that calendar's address and login.
    val account = state.activeAccount?.withLinkedInvitationCalendar(state.accounts)
    val controller = remember { defaultMorgaCloudController() }
    val team = rememberTeamCalendarWorkspace(controller, true, emptyList(), ready.selectedCalendarIds.toList(), null)
    val mailbox = state.invitationMailbox()
    val key = InvitationReplyKey(mailbox, message.id)
    var importRevision by remember(message.id) { mutableStateOf(0) }
    var importClosed by remember(message.id) { mutableStateOf(false) }
    val importable = state.content?.attachments?.let { calendarImportAttachment(invitation, it) }
    val answers: @Composable () -> Unit = {
        if (invitation.actionable && account != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                listOf(
                    InvitationAnswer.ACCEPTED to "calendar.participant_status_accepted",
                    InvitationAnswer.TENTATIVE to "calendar.participant_status_tentative",
                    InvitationAnswer.DECLINED to "calendar.participant_status_declined",
                ).forEach { (answer, label) ->
                    val text = tr(label)
                    TextButton(
                        enabled = !replies.isPending(key),
                        onClick = {
                            val uidValidity = state.snapshot?.uidValidity ?: 0L
                            replies.start(key, onBack) {
                                val outcome = try {
                                    // An occurrence of a series the user assigned before goes to that
                                    // series again (the link remembered in the cloud, if any).
                                    defaultInvitationResponder().respond(
                                        account, message.mailboxId, message.id, uidValidity, answer, "", ready,
                                        confirmedOccurrence = rememberedSeriesLink(account, invitation)?.rememberedOccurrenceAssignment(account),
                                    )
                                    "${message.subject}: $text"
                                } catch (cancelled: CancellationException) {
                                    throw cancelled
                                } catch (error: Exception) {
                                    "${message.subject}: ${safeUiError(error)}"
                                }
                                replies.report(mailbox, outcome)
                            }
                        },
                        modifier = androidx.compose.ui.Modifier.testTag("invitation-${answer.name.lowercase()}"),
                    ) { Text(text) }
                }
            }
        }
    }
    CompositionLocalProvider(LocalTeamCalendarWorkspace provides team) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            InvitationCalendarPreview(invitation, ready, false, account, { _, _ -> }, importCompletedRevision = importRevision, responseContent = answers)
            answers()
            if (importable != null && account != null && !importClosed) {
                MailCalendarImportDialog(
                    importable, account, invitation.uid,
                    read = { withContext(Dispatchers.IO) { state.readAttachment(importable) } },
                    onClose = { importClosed = true },
                    onImported = { importRevision++ },
                )
            }
        }
    }
}

/** The open folder as MailInvitationReplies keys its answers and feedback: account, folder, UIDVALIDITY. */
internal fun MailWorkspaceState.invitationMailbox(): Triple<String, String, Long> =
    Triple(
        activeAccount?.accountKey().orEmpty(),
        selectedMailboxId ?: activeAccount?.let(::inboxFolderId).orEmpty(),
        snapshot?.uidValidity ?: 0L,
    )
