/*
 * Dialog for choosing which extra mail folders of one account are scanned for calendar mail. It
 * shows the offline-cached folder list right away. A server listing then replaces it, and a failed
 * listing can be retried. Selected folders that are no longer listed are added as "unavailable"
 * entries so they can still be unticked. Edits stay in local state until Save hands the selection
 * to `onSave`.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMailboxReader
import de.teltedex.caldavmail.domain.Mailbox
import de.teltedex.caldavmail.domain.MailboxRole
import de.teltedex.caldavmail.domain.OfflineCache
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.additionalCalendarMailFolderIds
import de.teltedex.caldavmail.domain.inboxFolderId
import de.teltedex.caldavmail.domain.sameImapFolderPath
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException

/** Listed folders plus retained selections that the server no longer lists, marked as unavailable. */
fun calendarMailFolderChoices(
    available: List<Mailbox>,
    retainedIds: Set<String>,
    unavailableLabel: String,
): List<Mailbox> {
    // Keys are normalised so that a retained "inbox" counts as listed when the server reports
    // "INBOX".
    val listed = available.map { calendarMailFolderKey(it.id) }.toHashSet()
    // Example: available [INBOX, Work] and retained {inbox, Inbox, Old}. Both inbox variants
    // collapse to one key, which is already listed, so only Old is appended.
    val unavailable = retainedIds
        .distinctBy(::calendarMailFolderKey)
        .filterNot { calendarMailFolderKey(it) in listed }
        .map { folder -> Mailbox(folder, "$folder · $unavailableLabel", 0, MailboxRole.CUSTOM, "", false) }
    // Listed folders keep server order, and unavailable ones follow in the retained set's
    // iteration order.
    return available + unavailable
}

// The inbox name is compared case-insensitively.
private fun calendarMailFolderKey(id: String): String =
    if (id.equals("INBOX", ignoreCase = true)) {
        "INBOX"
    } else {
        // Every other folder id must match exactly, including case.
        id
    }

@Composable
fun MailboxSelectionDialog(
    account: AccountDraft,
    selectedIds: List<String>,
    reader: AccountMailboxReader,
    offlineCache: OfflineCache,
    onDismiss: () -> Unit,
    onSave: (List<String>) -> Unit,
) {
    val accountKey = accountKey(account)
    val inboxId = inboxFolderId(account)
    // Rebuilt only when the incoming ids or the inbox id change, so an unrelated recomposition
    // does not reset the user's ticks through the key on the next line.
    val additionalIds = remember(inboxId, selectedIds) {
        additionalCalendarMailFolderIds(selectedIds, inboxId).toSet()
    }
    // The working selection resets when the account key or the incoming ids change; otherwise it
    // holds the user's unsaved edits.
    var selected by remember(accountKey, additionalIds) { mutableStateOf(additionalIds) }
    var search by remember(accountKey) { mutableStateOf("") }
    // All loading state is keyed on the account, so switching accounts starts with an empty list
    // and a fresh load.
    var cachedFolders by remember(account) { mutableStateOf<List<Mailbox>>(emptyList()) }
    var refreshedFolders by remember(account) { mutableStateOf<List<Mailbox>?>(null) }
    var refreshAttempt by remember(account) { mutableIntStateOf(0) }
    var loading by remember(account) { mutableStateOf(true) }
    var refreshError by remember(account) { mutableStateOf<String?>(null) }

    LaunchedEffect(account, offlineCache) {
        // A cache read failure just leaves the list empty. Cancellation is rethrown so that
        // leaving the composition still stops the effect.
        cachedFolders = try {
            offlineCache.loadMailbox(account)?.mailboxes.orEmpty()
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            emptyList()
        }
    }

    // Incrementing `refreshAttempt` from the retry button restarts this effect and lists the
    // folders again.
    LaunchedEffect(account, reader, refreshAttempt) {
        loading = true
        refreshError = null
        try {
            val folders = reader.listFolders(account)
            // Stops a result that arrives after the effect was cancelled from overwriting state.
            ensureActive()
            refreshedFolders = folders
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // On failure `refreshedFolders` is left as it was, so the cached or previously fetched
            // list stays on screen under the error.
            refreshError = safeUiError(cause)
        } finally {
            // This runs on success, failure and cancellation, so the progress bar never stays
            // visible.
            loading = false
        }
    }

    // Once the server has answered, its list wins even if it is empty.
    val currentFolders = refreshedFolders ?: cachedFolders
    val available = remember(currentFolders, inboxId) {
        currentFolders.filterNot {
            it.id == "morga-local-outbox" || it.id.sameImapFolderPath(inboxId)
        }
    }
    val unavailableLabel = tr("settings.calendar_mail_folder_unavailable")
    // This depends on `selected`, so an unavailable entry disappears once the user unticks it.
    val choices = remember(available, selected, unavailableLabel) {
        calendarMailFolderChoices(available, selected, unavailableLabel)
    }
    val marked = remember(choices, selected) {
        // Ticks are matched by key, so a selection saved with different inbox casing still marks
        // the listed entry.
        val wanted = selected.mapTo(HashSet(), ::calendarMailFolderKey)
        choices.filterTo(HashSet()) { calendarMailFolderKey(it.id) in wanted }.mapTo(HashSet()) { it.id }
    }

    SettingsPageDialog(
        title = { Text(tr("settings.calendar_mail_folders")) },
        onDismissRequest = onDismiss,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(account.emailAddress)
                MailboxTreeSearch(query = search, onQuery = { search = it })
                Text(tr("settings.calendar_mail_inbox_always"))
                if (loading) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                refreshError?.let { message ->
                    Text(message, color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = { refreshAttempt++ }) { Text(tr(I18nKey.BTN_GET_NEW_FOLDERS)) }
                }
                MailboxTreeList(
                    folders = choices,
                    query = search,
                    revealIds = marked,
                    markedIds = marked,
                    onMarked = { id ->
                        selected = if (id in marked) {
                            // Unticking removes every selected id on the same folder path, not
                            // only the exact id that was clicked.
                            selected.filterNot { it.sameImapFolderPath(id) }.toSet()
                        } else {
                            selected + id
                        }
                    },
                    onSelect = {},
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 320.dp),
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(selected.toList()) },
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
            ) {
                // Saving passes the whole working set, including unavailable retained folders, in
                // set order.
                Text(tr(I18nKey.BTN_SAVE))
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
            ) {
                // Cancel discards the local edits, because `selected` is only handed out through
                // `onSave`.
                Text(tr(I18nKey.BTN_CANCEL))
            }
        },
    )
}
