/*
 * Shows one outgoing mail from an outbox and offers the actions its state allows. The mail is
 * found by draft id among the entries listed for this account's key. It is looked up again
 * whenever the outbox's change flow emits, or the id or account key changes. Every action goes
 * through a local perform helper that sets a busy flag, runs the suspend call in a coroutine and
 * turns failures into an error key. Retry, remove and recover first set a flag that opens a
 * confirmation dialog, and only that dialog starts the action.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailOutbox
import de.teltedex.caldavmail.domain.OutgoingMail
import de.teltedex.caldavmail.domain.OutgoingMailState
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.defaultMailOutbox

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * The outbox defaults to defaultMailOutbox(). The id is compared with each entry's draft.id.
 * onEdit receives the MailDraft that the edit and recover actions pass to it.
 */
@Composable
fun OutgoingMailPane(
    account: AccountDraft,
    sender: AccountMessageSender,
    id: String,
    onEdit: (MailDraft) -> Unit,
    modifier: Modifier = Modifier,
    outbox: MailOutbox = defaultMailOutbox(),
) {
    // The revision value is never read directly; it only serves as a LaunchedEffect key, so each
    // emission repeats the lookup.
    val revision by outbox.changes.collectAsState()
    // All local state is remembered per id, so opening another mail resets the loaded mail, error,
    // busy flag and dialog flags. Mail starts as null, so the empty text shows until the lookup
    // finishes.
    var mail by remember(id) { mutableStateOf<OutgoingMail?>(null) }
    var error by remember(id) { mutableStateOf<String?>(null) }
    var busy by remember(id) { mutableStateOf(false) }
    var confirmRetry by remember(id) { mutableStateOf(false) }
    var confirmRemove by remember(id) { mutableStateOf(false) }
    var confirmRecover by remember(id) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // This filters the account's list for the first draft with a matching id. If none matches,
    // mail becomes null and the pane shows "outbox.empty".
    LaunchedEffect(outbox, id, revision, accountKey(account)) {
        mail = outbox.list(accountKey(account)).firstOrNull { it.draft.id == id }
    }
    // Busy is set before the launch, so buttons are disabled from the next recomposition on. The
    // error is cleared only after a success, so an earlier failure stays visible while a retry
    // runs.
    fun perform(action: suspend () -> Unit) {
        busy = true
        scope.launch {
            try {
                action()
                error = null
            } catch (cancelled: CancellationException) {
                // Cancellation, for example when the pane leaves composition, is rethrown rather
                // than reported as a storage error. The finally block still clears busy.
                throw cancelled
            } catch (_: Exception) {
                // Error holds a translation key, not a message; any other exception from the
                // action maps to this one key.
                error = "outbox.storage_error"
            } finally {
                busy = false
            }
        }
    }
    Column(
        modifier = modifier.fillMaxSize().padding(20.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The delegated var is copied into a local val so the null check smart-casts it.
        val current = mail
        if (current == null) {
            Text(tr("outbox.empty"))
        } else {
            Text(current.draft.subject.ifBlank { tr("outbox.no_subject") }, style = MaterialTheme.typography.titleLarge)
            Text(current.draft.to)
            // The status key comes from the enum name in lower case, so QUEUED becomes
            // "outbox.status.queued". An INVALID mail that is not prepared gets
            // "outbox.invalid_draft" instead.
            Text(
                tr(
                    if (current.state == OutgoingMailState.INVALID && !current.prepared) {
                        "outbox.invalid_draft"
                    } else {
                        "outbox.status.${current.state.name.lowercase()}"
                    },
                ),
            )
            // A sent mail whose copy cannot be stored gets an extra note below its status.
            if (current.state == OutgoingMailState.SENT && !current.canStoreSentCopy) {
                Text(tr("outbox.sent_copy_unavailable"), style = MaterialTheme.typography.bodySmall)
            }
            error?.let { Text(tr(it), color = MaterialTheme.colorScheme.error) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // && binds tighter than ||, so this means QUEUED, or INVALID and not prepared.
                // Both cases may offer Edit, but only QUEUED offers Send.
                if (
                    current.state == OutgoingMailState.QUEUED ||
                    current.state == OutgoingMailState.INVALID && !current.prepared
                ) {
                    // Calendar mails cannot be edited as regular drafts
                    if (current.draft.remoteMailboxId != "@calendar") {
                        OutlinedButton(
                            onClick = { perform { editQueuedAndOpen(outbox, id, account, current, onEdit) } },
                            enabled = !busy,
                        ) {
                            Text(tr("common.edit"))
                        }
                    }
                    if (current.state == OutgoingMailState.QUEUED) {
                        Button(
                            onClick = { perform { sendQueued(outbox, id, account, sender) } },
                            enabled = !busy,
                        ) { Text(tr("outbox.send")) }
                    }
                }
                // This button depends only on canStoreSentCopy, not on the state.
                if (current.canStoreSentCopy) {
                    Button(onClick = { perform { completeSent(outbox, id, account) } }, enabled = !busy) {
                        Text(tr("account.sent_search"))
                    }
                }
                if (current.state == OutgoingMailState.REVIEW) {
                    // Retry does not act directly; it opens the review dialog below.
                    OutlinedButton(onClick = { confirmRetry = true }, enabled = !busy) { Text(tr("outbox.retry")) }
                }
                if (current.state == OutgoingMailState.DRAFT_MISSING) {
                    OutlinedButton(onClick = { confirmRecover = true }, enabled = !busy) { Text(tr("common.edit")) }
                }
                // Remove is always shown but stays disabled while an action runs or the mail is
                // SENDING.
                OutlinedButton(
                    onClick = { confirmRemove = true },
                    enabled = !busy && current.state != OutgoingMailState.SENDING,
                ) { Text(tr("outbox.remove")) }
            }
            HorizontalDivider()
            Text(current.draft.body)
        }
    }
    // Each confirm button clears its dialog flag before calling perform, so the dialog closes
    // while the action is still running.
    if (confirmRetry) {
        AlertDialog(
            onDismissRequest = { confirmRetry = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmRetry = false
                    perform { retryAfterReview(outbox, id, account) }
                }) { Text(tr("outbox.retry")) }
            },
            dismissButton = { TextButton(onClick = { confirmRetry = false }) { Text(tr("common.cancel")) } },
            title = { Text(tr("outbox.retry_title")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(tr("outbox.review_warning"))
                    // The dialog is outside the Column, so it reads mail through safe calls. The
                    // edit-copy choice appears only when the stored encoded MIME is not blank.
                    if (!mail?.draft?.encodedMime.isNullOrBlank()) {
                        TextButton(onClick = {
                            confirmRetry = false
                            perform { rebuildMail(outbox, id, account) }
                        }) {
                            Text(tr("outbox.edit_copy"))
                        }
                    }
                }
            },
        )
    }
    // Confirming removal calls removeOutgoing for this id and account.
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmRemove = false
                    perform { removeOutgoing(outbox, id, account) }
                }) { Text(tr("outbox.remove")) }
            },
            dismissButton = { TextButton(onClick = { confirmRemove = false }) { Text(tr("common.cancel")) } },
            title = { Text(tr("outbox.remove_title")) },
            text = { Text(tr("outbox.remove_warning")) },
        )
    }
    // This dialog opens only from the DRAFT_MISSING button. Confirming calls recoverAndEdit, which
    // gets onEdit.
    if (confirmRecover) {
        AlertDialog(
            onDismissRequest = { confirmRecover = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmRecover = false
                    perform { recoverAndEdit(outbox, id, account, onEdit) }
                }) { Text(tr("outbox.recover")) }
            },
            dismissButton = { TextButton(onClick = { confirmRecover = false }) { Text(tr("common.cancel")) } },
            title = { Text(tr("outbox.recover_title")) },
            text = { Text(tr("outbox.recover_warning")) },
        )
    }
}
