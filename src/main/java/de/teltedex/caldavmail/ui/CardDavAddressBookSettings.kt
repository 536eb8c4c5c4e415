/*
 * Lists the contact books that have a CardDAV source and lets the user edit, detach, remove or add
 * one. Books come from the default repository and, when a saved cloud session has a user id, that
 * user's repository too; the list reloads whenever addressBookRevision emits. Every action goes
 * through update, which runs one action at a time on the composition's scope, clears the old
 * status and error first, and turns a failure into contactSyncError text. Removal takes two steps:
 * setting removing starts a lookup of the book's device binding, and the dialog can be confirmed
 * only after that lookup has marked the state ready.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceKind
import de.teltedex.caldavmail.domain.DavDeviceStopAction
import de.teltedex.caldavmail.domain.addressBookRevision
import de.teltedex.caldavmail.domain.contactSetup
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultDavDeviceBindings
import de.teltedex.caldavmail.domain.defaultDavDeviceContainers
import de.teltedex.caldavmail.domain.defaultMorgaCloudController

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * The books that mirror a CardDAV collection: add one (its server's books are discovered), change
 * a connection, detach a book from its server (it stays with its contacts) or remove it (its
 * local copies go, the server keeps the contacts).
 */
@Composable
fun CardDavAddressBookSettings() {
    val cloud = remember { defaultMorgaCloudController() }
    val i18n = LocalMorgaI18n.current
    val scope = rememberCoroutineScope()
    // Each new revision restarts the loading effect below, so a change made anywhere to the
    // address books refreshes this list.
    val revision by addressBookRevision.collectAsState()
    var books by remember { mutableStateOf(emptyList<BookSelection>()) }
    var adding by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<BookSelection?>(null) }
    val detaching = remember { mutableStateOf<BookSelection?>(null) }
    val status = remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Removing asks first: a book the device contacts bridge copies to the phone chooses whether
    // the phone keeps those contacts, and its binding stops before the connection goes.
    val containers = remember { defaultDavDeviceContainers() }
    val journal = remember { defaultDavDeviceBindings() }
    // Null when the device containers are unsupported or cannot hold address books; the binding
    // lookup then skips the journal and reports ready with no binding.
    val device = containers.deviceKey.takeIf { containers.supported && containers.supports(DavDeviceKind.ADDRESS_BOOK) }
    val removing = remember { mutableStateOf<BookSelection?>(null) }
    val deviceState = remember { mutableStateOf<Pair<Boolean, DavDeviceBinding?>>(false to null) }
    val deviceAction = remember { mutableStateOf(DavDeviceStopAction.KEEP) }

    LaunchedEffect(revision) {
        // If loading fails, the previous list stays on screen (getOrDefault(books)) rather than
        // being emptied.
        books = runCatching {
            val userId = cloud.loadSavedSession()?.userId
            // Without a session only the default repository is read; books whose source is null
            // are not CardDAV mirrors and are left out.
            listOfNotNull(defaultAddressBookRepository(), userId?.let(::defaultAddressBookRepository)).flatMap { repository ->
                repository.books().filter { it.source != null }.map { BookSelection(repository, it) }
            }
        }.getOrDefault(books)
    }

    fun update(action: suspend () -> Unit) {
        // While an action runs, a second one is dropped rather than queued, and the buttons are
        // disabled as well.
        if (busy) return
        busy = true
        error = null
        status.value = null
        scope.launch {
            try {
                action()
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so that leaving the composition does not show up as a
                // sync error.
                throw cancelled
            } catch (failure: Exception) {
                error = contactSyncError(failure, i18n)
            } finally {
                // busy is reset on success, failure and cancellation alike, so the buttons come
                // back in every case.
                busy = false
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(tr("contacts.carddav_books"), style = MaterialTheme.typography.titleSmall)
        books.forEach { item ->
            Text(item.book.name)
            Row {
                TextButton(onClick = { editing = item }, enabled = !busy) { Text(tr("common.edit")) }
                TextButton(onClick = {
                    detaching.value = item
                    update { detachCardDavBook(item, i18n, cloud, detaching, status) }
                }, enabled = !busy) { Text(tr("contacts.detach_carddav")) }
                TextButton(onClick = { removing.value = item }, enabled = !busy) { Text(tr("contacts.remove_carddav_action")) }
            }
        }
        TextButton(onClick = { adding = true }, enabled = !busy) { Text(tr("contacts.add_book")) }
        status.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }

    // The dialog is ready once the book's device binding, if any, is read.
    LaunchedEffect(removing.value) {
        val item = removing.value ?: return@LaunchedEffect
        // Choosing another book first resets the state to not ready and the action to KEEP, so the
        // dialog never shows the previous book's binding or choice.
        deviceState.value = false to null
        deviceAction.value = DavDeviceStopAction.KEEP
        try {
            // The match needs an ADDRESS_BOOK binding whose contact setup has this book's
            // repository scope and id; with no match, or with more than one, the binding is null.
            deviceState.value = true to device?.let { key ->
                journal.list(key).singleOrNull { binding ->
                    binding.source.kind == DavDeviceKind.ADDRESS_BOOK &&
                        binding.contactSetup()?.let { it.repositoryScope == item.repository.scope && it.bookId == item.book.id } == true
                }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // On failure the state stays not ready and the dialog shows the error.
            error = contactSyncError(failure, i18n)
        }
    }
    removing.value?.let { item ->
        CardDavAccountRemovalDialog(
            book = item.book,
            binding = deviceState.value.second,
            action = deviceAction.value,
            ready = deviceState.value.first,
            busy = busy,
            error = error,
            onChoose = { deviceAction.value = it },
            onConfirm = { update { removeCardDavBook(item, cloud, containers, device, journal, i18n, deviceState, deviceAction, removing) } },
            onDismiss = { removing.value = null },
        )
    }

    if (adding) {
        // The dialog closes before the connection starts, so any failure appears in the list's
        // error line.
        AddressBookAddDialog(
            isCloudAccount = false,
            onDismiss = { adding = false },
            onConfirm = { name, source ->
                adding = false
                update { connectCardDav(name, source, cloud) }
            },
        )
    }

    editing?.let { item ->
        val source = requireNotNull(item.book.source)
        // Keyed on item, so opening another book refills the fields instead of keeping the last
        // book's edits.
        var name by remember(item) { mutableStateOf(item.book.name) }
        var url by remember(item) { mutableStateOf(source.url) }
        var username by remember(item) { mutableStateOf(source.username) }
        var password by remember(item) { mutableStateOf(source.password) }
        AlertDialog(
            onDismissRequest = { editing = null },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    OutlinedTextField(name, { name = it }, label = { Text(tr("contacts.name")) }, singleLine = true)
                    OutlinedTextField(url, { url = it }, label = { Text(tr("account.server_url")) }, singleLine = true)
                    OutlinedTextField(username, { username = it }, label = { Text(tr("account.username")) }, singleLine = true)
                    OutlinedTextField(
                        password, { password = it }, label = { Text(tr("account.password")) }, singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    editing = null
                    update {
                        // URL and username are trimmed, but the password is kept exactly as typed;
                        // the Save button stays disabled while the name or URL is blank.
                        val changed = source.copy(url = url.trim(), username = username.trim(), password = password)
                        updateCardDavBook(item, changed, name.trim(), cloud, ::checkAccount)
                    }
                }, enabled = name.isNotBlank() && url.isNotBlank()) { Text(tr("common.save")) }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text(tr("common.cancel")) } },
        )
    }
}
