/*
 * Builds the Compose settings section for MOrga address books. It lists books from the local
 * repository and, when a saved cloud session exists, from that user's repository, and it offers
 * add, rename and delete actions. A LaunchedEffect rebuilds the list whenever the address-book
 * revision or the cloud session revision changes. Every user action runs through the local update
 * helper, which lets only one action run at a time, clears the status and error first and turns
 * failures into translated messages. The top-level suspend helpers create a book for a
 * subscription session, sync a book under strict conditions and request Android publishing
 * permission.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.DeviceBookPublishing
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.addressBookRevision
import de.teltedex.caldavmail.domain.canPublishToAndroid
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.deviceBookPublishing
import de.teltedex.caldavmail.domain.morgaCloudSessionChanges

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Needs a saved session whose accountPlan is exactly "abo". Without a session, or with any other
 * plan, error() throws IllegalStateException and no book is created. The new book goes into the
 * repository scoped to that session's userId.
 */
internal suspend fun createManagedMorgaBook(
    name: String,
    cloud: MorgaCloudController,
): BookSelection {
    val session =
        cloud.loadSavedSession()?.takeIf { it.accountPlan == "abo" }
            ?: error("Diese MOrga-Cloud-Funktion benötigt den Abo-Zugriff.")
    val repository = defaultAddressBookRepository(session.userId)
    return BookSelection(repository, book = repository.createMorgaBook(name))
}

/**
 * Returns without syncing in three cases: the book is not marked synchronized, no session is
 * saved, or the session's user differs from the repository scope or its vault is locked. Otherwise
 * it synchronizes the whole target repository, not just this one book.
 */
internal suspend fun syncManagedMorgaBook(
    cloud: MorgaCloudController,
    target: BookSelection,
) {
    if (!target.book.synchronized) return
    val session = cloud.loadSavedSession() ?: return
    if (session.userId != target.repository.scope || !cloud.isVaultUnlocked(session)) return
    cloud.synchronizeAddressBooks(target.repository)
}

/**
 * Returns true when there is no device publisher, and otherwise the result of requestPermission. A
 * failure is rethrown as IllegalStateException with a translated message and the original
 * exception as its cause. The conflict key is kept only when the message is exactly
 * "contacts.android_sync_conflict"; every other message maps to the generic failure key.
 */
internal suspend fun publishNewMorgaBook(
    publishing: DeviceBookPublishing?,
    i18n: MorgaI18n,
): Boolean {
    if (publishing == null) return true
    return try {
        publishing.requestPermission()
    } catch (e: CancellationException) {
        throw e
    } catch (source: Exception) {
        val key =
            if (source.message == "contacts.android_sync_conflict") {
                "contacts.android_sync_conflict"
            } else {
                "contacts.android_sync_failed"
            }
        throw IllegalStateException(i18n.text(key), source)
    }
}

@Composable
fun MorgaAddressBookSettings() {
    // These are remembered so the same repository, controller and publisher survive recomposition.
    // The publisher can be null, which the delete dialog checks.
    val localRepository = remember { defaultAddressBookRepository() }
    val cloudController = remember { defaultMorgaCloudController() }
    val publisher = remember { deviceBookPublishing() }
    val scope = rememberCoroutineScope()
    val i18n = LocalMorgaI18n.current
    val revision by addressBookRevision.collectAsState()
    val sessionRevision by morgaCloudSessionChanges.collectAsState()
    var addresses by remember { mutableStateOf(emptyList<BookSelection>()) }
    var loading by remember { mutableStateOf(true) }
    var vaultUnlocked by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var createing by remember { mutableStateOf(false) }
    // Some states are kept as MutableState holders as well as delegated vars, because helpers
    // running inside update receive the holders rather than the values.
    val deletingState = remember { mutableStateOf<AddressBookDeletion?>(null) }
    var deleting by deletingState
    val renamingState = remember { mutableStateOf<BookSelection?>(null) }
    var renaming by renamingState
    val statusState = remember { mutableStateOf<String?>(null) }
    var status by statusState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    // Reruns, cancelling the previous run, whenever either revision changes. loading starts true
    // and is cleared only in this finally block, even after a failure.
    LaunchedEffect(revision, sessionRevision) {
        try {
            val session = cloudController.loadSavedSession()
            val cloudRepository = session?.let { defaultAddressBookRepository(it.userId) }
            // vaultUnlocked stays false when no session is saved.
            vaultUnlocked = session != null && cloudController.isVaultUnlocked(session)
            // Books from both repositories are merged, then sorted by name. For example, local
            // "Work" plus cloud "Alpha" and "collected-mail-addresses" gives Alpha, then Work.
            addresses =
                listOfNotNull(localRepository, cloudRepository).flatMap { repository ->
                    // The automatically collected mail addresses book is not listed here.
                    repository.books().filter { it.id != "collected-mail-addresses" }.map { BookSelection(repository, it) }
                }.sortedBy { it.book.name }
        } catch (e: CancellationException) {
            throw e
        } catch (source: Exception) {
            error = safeUiError(source)
        } finally {
            loading = false
        }
    }

    // Returns at once while busy, so a double tap launches only one coroutine. busy is reset in
    // finally, so a failed action still re-enables the buttons.
    fun update(action: suspend () -> Unit) {
        if (busy) return
        busy = true
        status = null
        error = null
        scope.launch {
            try {
                action()
            } catch (e: CancellationException) {
                throw e
            } catch (source: Exception) {
                // The three detach keys are translated directly from the exception message. Every
                // other failure goes through contactSyncError.
                error =
                    when (source.message) {
                        "contacts.detach_pending_carddav",
                        "contacts.detach_conflict",
                        "contacts.detach_book_changed",
                        -> i18n.text(requireNotNull(source.message))

                        else -> contactSyncError(source, i18n)
                    }
            } finally {
                busy = false
            }
        }
    }

    LocalContactSourceSettings(addresses, cloudController, revision) {
        SettingsDisclosure("contacts.morga_address_books") {
            CenteredSettingsAction {
                OutlinedButton(onClick = { createing = true }, enabled = !busy) {
                    Text(tr("button.add"))
                }
            }
            // Shows the bar during the first load and while any action runs.
            if (loading || busy) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            // Only books that pass canPublishToAndroid get a row. The index counts the filtered
            // rows, so a divider precedes every row except the first.
            addresses.filter { it.book.canPublishToAndroid() }.forEachIndexed { index, item ->
                if (index > 0) SettingsItemDivider()
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        item.book.name,
                        modifier = Modifier.weight(1f).align(Alignment.CenterVertically).padding(end = 8.dp),
                    )
                    TextButton(onClick = { renaming = item }, enabled = !busy) {
                        Text(tr("button.rename"))
                    }
                    val deleteLabel = tr("contacts.delete_book_named", "name" to item.book.name)
                    // Deletion is prepared inside update, and the confirm dialog opens only when
                    // confirmBookDeletion sets the pending deletion.
                    IconButton(
                        onClick = { update { confirmBookDeletion(item, deletingState) } },
                        enabled = !busy,
                        modifier = Modifier.semantics { contentDescription = deleteLabel },
                    ) {
                        Icon(Icons.Filled.Delete, contentDescription = null)
                    }
                }
            }
            // The login hint appears only when the vault is locked and at least one row is listed.
            if (!vaultUnlocked && addresses.any { it.book.canPublishToAndroid() }) {
                Text(tr("contacts.login_needed"), style = MaterialTheme.typography.bodySmall)
            }
            status?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
    }

    // The rename dialog is open while renaming holds a book. On confirm, renameManagedBook runs
    // through update and receives renamingState, the holder that controls this dialog.
    renaming?.let { item ->
        NameSettingsDialog(
            tr("webdb.rename_book"),
            initialName = item.book.name,
            onDismiss = { renaming = null },
            onConfirm = { name -> update { renameManagedBook(item, cloudController, name, i18n, renamingState) } },
        )
    }

    // Confirming closes the add dialog before the create action starts. The second callback
    // argument is ignored, and the dialog is always opened as a non-cloud account.
    if (createing) {
        AddressBookAddDialog(
            isCloudAccount = false,
            onDismiss = { createing = false },
            onConfirm = { name, _ ->
                createing = false
                update { createAndPublishBook(name, cloudController, publisher, i18n, statusState) }
            },
        )
    }

    // Open while a pending AddressBookDeletion exists. Its target is destructured into the
    // repository and the book used by the confirm action.
    deleting?.let { pending ->
        val item = pending.target
        val (repository, book) = item
        AlertDialog(
            onDismissRequest = { if (!busy) deleting = null },
            title = {},
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The count is the number of contacts captured in the pending deletion, not a
                    // fresh count.
                    Text(tr("contacts.delete_book_confirm", "name" to book.name, "count" to pending.contacts.size))
                    if (book.synchronized) Text(tr("contacts.delete_book_synced"))
                    if (publisher != null) Text(tr("contacts.delete_book_android"))
                    // The error is repeated inside the dialog because the dialog covers the
                    // section's own error text.
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        update {
                            // Passes the pending deletion together with the holders for the dialog
                            // and the error text, so the helper can update both from inside
                            // update.
                            confirmAddressBookDeletion(repository, cloudController, book, pending, publisher, i18n, deletingState, errorState)
                        }
                    },
                    enabled = !busy,
                ) {
                    Text(tr("button.delete"))
                }
            },
            dismissButton = {
                TextButton(onClick = { deleting = null }, enabled = !busy) {
                    Text(tr("button.cancel"))
                }
            },
        )
    }
}
