/*
 * Lets the user map each configurable mailbox role to an IMAP folder path, or leave it on
 * automatic. A column of buttons shows each role with its override or the automatic label, and
 * tapping one makes that role active, which opens a dialog. The dialog lists folders for the
 * current account draft through the reader. It shows a loading or error dialog with retry until
 * the list arrives, then a tree picker. Each choice builds a new overrides map and hands it to
 * onChange, so the caller owns the map while this composable keeps only the active role and load
 * state.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMailboxReader
import de.teltedex.caldavmail.domain.Mailbox
import de.teltedex.caldavmail.domain.MailboxRole
import de.teltedex.caldavmail.domain.configurableMailboxRoles
import de.teltedex.caldavmail.domain.sameImapFolderPath

import java.util.concurrent.CancellationException

import kotlinx.coroutines.ensureActive

@Composable
fun AccountMailboxMapping(
    account: () -> AccountDraft,
    reader: AccountMailboxReader,
    overrides: Map<MailboxRole, String>,
    onChange: (Map<MailboxRole, String>) -> Unit,
) {
    // The role whose dialog is open; null means no dialog is shown.
    var active by remember { mutableStateOf<MailboxRole?>(null) }
    val automatic = tr("account.imap_folder_automatic")

    Column(
        modifier = Modifier.fillMaxWidth().widthIn(max = 760.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(tr("account.imap_folder_mapping"), fontWeight = FontWeight.Bold)
        for (role in configurableMailboxRoles) {
            OutlinedButton(
                onClick = { active = role },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("${mailboxRoleLabel(role)} · ${overrides[role] ?: automatic}")
            }
        }
    }

    // Returning here ends composition when no role is active, so the folder state and loading
    // effect below exist only while a dialog is open.
    val role = active ?: return
    val title = mailboxRoleLabel(role)
    val currentAccount = account()
    // Keyed on role and account, so switching either drops the old folders and error and starts
    // again from null, which means loading.
    var folders by remember(role, currentAccount) { mutableStateOf<List<Mailbox>?>(null) }
    var error by remember(role, currentAccount) { mutableStateOf<String?>(null) }
    // A retry counter: it is a key of the effect below, so bumping it relaunches the listing even
    // when role and account are unchanged.
    var loadGeneration by remember(role) { mutableIntStateOf(0) }

    // Any key change cancels the running listing and starts a new one.
    LaunchedEffect(reader, currentAccount, role, loadGeneration) {
        error = null
        try {
            val listed = reader.listFolders(currentAccount)
            // Checked after the suspend call so that a result from a cancelled load is never
            // written into state that now belongs to other keys.
            ensureActive()
            // The entry with id morga-local-outbox is dropped from the list, so it can never be
            // chosen.
            folders = listed.filterNot { it.id == "morga-local-outbox" }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that it is not shown as a load error.
            throw error
        } catch (e: Exception) {
            ensureActive()
            error = safeUiError(e)
        }
    }

    // Ignore a choice made for an account that is no longer the current one.
    fun choose(path: String?) {
        // currentAccount was captured at composition, while account() is read at click time; if
        // the draft changed in between, the click is ignored.
        if (currentAccount != account()) return
        // A null path removes the role's key so it falls back to automatic; otherwise the path is
        // added or replaces the old one.
        val next = if (path == null) overrides - role else overrides + (role to path)
        onChange(next)
        active = null
    }

    val loadedFolders = folders
    if (loadedFolders != null) {
        // Paths already taken by other roles; the active role's own path stays selectable.
        val reservedPaths = overrides
            .filterKeys { it != role }
            .values
        val choices = loadedFolders.map { folder ->
            val alreadyMapped = reservedPaths.any { sameImapFolderPath(it, folder.id) }
            // INBOX is reserved for the INBOX role: when mapping SENT, a folder with id "inbox" is
            // disabled.
            val inboxBoundary = role != MailboxRole.INBOX && folder.id.equals("INBOX", ignoreCase = true)
            folder.copy(selectable = folder.selectable && !alreadyMapped && !inboxBoundary)
        }
        val currentPath = overrides[role]
        // This is null when there is no override, or when the stored path is missing from the
        // listing.
        val currentChoice = choices.firstOrNull { currentPath != null && sameImapFolderPath(it.id, currentPath) }
        MailboxTreePickerDialog(
            title = title,
            folders = choices,
            selectedId = currentChoice?.id,
            onDismiss = { active = null },
            onSelect = { choose(it.id) },
            useInboxLabel = false,
        ) {
            // The stored path is shown with a warning when it is not listed or is now disabled,
            // for example because another role uses it.
            if (currentPath != null && currentChoice?.selectable != true) {
                Text(currentPath, style = MaterialTheme.typography.labelLarge)
                Text(
                    tr("settings.calendar_mail_folder_unavailable"),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            TextButton(onClick = { choose(null) }) { Text(automatic) }
        }
    } else {
        AlertDialog(
            onDismissRequest = { active = null },
            confirmButton = { TextButton(onClick = { active = null }) { Text(confirmLabel()) } },
            dismissButton = {
                TextButton(onClick = { choose(null) }) { Text(automatic) }
            },
            title = { Text(title) },
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    overrides[role]?.let { Text(it, style = MaterialTheme.typography.labelLarge) }
                    // A null error while folders are still null means the load is in progress.
                    val failure = error
                    if (failure == null) {
                        Text(tr("common.loading"))
                    } else {
                        Text(failure, color = MaterialTheme.colorScheme.error)
                        // Clearing the error brings back the loading text, and bumping the counter
                        // restarts the effect.
                        TextButton(
                            onClick = {
                                error = null
                                loadGeneration++
                            },
                        ) { Text(retryLabel()) }
                    }
                }
            },
        )
    }
}

/**
 * Any role other than these four throws an IllegalStateException through error.
 */
@Composable
private fun mailboxRoleLabel(role: MailboxRole): String =
    when (role) {
        MailboxRole.INBOX -> tr("folder.inbox")
        MailboxRole.DRAFTS -> tr("folder.drafts")
        MailboxRole.SENT -> tr("folder.sent")
        MailboxRole.TRASH -> tr("folder.trash")
        else -> error("Role cannot be configured")
    }
