/*
 * Compose screens for showing and managing the device copies of CardDAV address books.
 * DavDeviceContactConfiguredSettings reloads the device bindings from the journal, and the local
 * books that could get a copy, whenever the journal or address-book revision changes. It then
 * renders an activation entry per candidate book and a management section per binding. Each
 * management section runs stop requests in a coroutine, guarded by one busy flag. It keeps the
 * binding snapshot the user opened the stop dialog with, so a later generation change can be
 * detected. The removal dialog and the origin helpers are stateless: callers own the chosen
 * action, busy and error values.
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceContactController
import de.teltedex.caldavmail.domain.DavDeviceContactManagement
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.DavDeviceKind
import de.teltedex.caldavmail.domain.DavDevicePhase
import de.teltedex.caldavmail.domain.DavDeviceStopAction
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import de.teltedex.caldavmail.domain.addressBookRevision
import de.teltedex.caldavmail.domain.contactOwnedSetup
import de.teltedex.caldavmail.domain.defaultAddressBookGateway
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultDavDeviceBindings
import de.teltedex.caldavmail.domain.defaultDavDeviceContainers
import de.teltedex.caldavmail.domain.matchesContactCollection
import de.teltedex.caldavmail.domain.permitsDeviceContactDirection

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Strips a trailing " (<id>)" from the native account name, so "Work (7)" with id 7 becomes
 * "Work". A name without that exact suffix is returned unchanged.
 */
internal fun DavDeviceBinding.contactBookName(): String =
    nativeAccountName.removeSuffix(" ($id)")

/**
 * A book without a source shows an empty URL line and no username line.
 */
@Composable
internal fun DavDeviceContactOrigin(book: AddressBook) {
    DavDeviceContactOrigin(
        name = book.name,
        url = book.source?.url.orEmpty(),
        username = book.source?.username,
    )
}

/**
 * The URL line is the binding's source collection id. The username appears only when
 * contactOwnedSetup yields a setup for the binding.
 */
@Composable
internal fun DavDeviceContactOrigin(binding: DavDeviceBinding) {
    val setup = contactOwnedSetup(binding)
    DavDeviceContactOrigin(
        name = binding.contactBookName(),
        url = binding.source.collectionId,
        username = setup?.username,
    )
}

/**
 * Name and URL are always shown, even when empty. The username line is skipped when the username
 * is null or blank.
 */
@Composable
private fun DavDeviceContactOrigin(name: String, url: String, username: String?) {
    Text(name, style = MaterialTheme.typography.titleSmall)
    Text(url, style = MaterialTheme.typography.bodySmall)
    if (!username.isNullOrBlank()) {
        Text(
            tr("account.username") + ": " + username,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The device copies of CardDAV books: the books that may get one and the ones set up. [embedded]
 * shows them inside the caller's own disclosure (the device books page), with activation as
 * without it; [localBooks] shows them there too, without books to activate.
 */
@Composable
fun DavDeviceContactConfiguredSettings(
    book: BookSelection? = null,
    localBooks: Boolean = false,
    embedded: Boolean = false,
) {
    val containers = remember { defaultDavDeviceContainers() }
    // Without a device key, the composable returns early and renders nothing at all.
    val deviceKey = containers.deviceKey ?: return
    // Also renders nothing on devices whose containers cannot hold address books.
    if (!containers.supports(DavDeviceKind.ADDRESS_BOOK)) return
    // The selected book's own repository takes precedence over the default one. The default is
    // remembered so it is built only once.
    val repository = book?.repository ?: remember { defaultAddressBookRepository() }
    val scope = rememberCoroutineScope()
    val journal = remember { defaultDavDeviceBindings() }
    // Both revisions are read only to serve as LaunchedEffect keys, so any journal or address-book
    // change triggers a reload.
    val revision by journal.changes.collectAsState()
    val bookRevision by addressBookRevision.collectAsState()
    val bookKey = book?.key
    // These states are keyed on the selection, so switching books drops the old lists instead of
    // briefly showing them for the new book.
    val adoptableBooks = remember(bookKey, localBooks) {
        mutableStateOf(emptyList<AddressBook>())
    }
    val bindings = remember(bookKey) { mutableStateOf(emptyList<DavDeviceBinding>()) }
    val unavailable = remember(bookKey) { mutableStateOf(false) }
    // Any key change cancels the running load and starts a new one.
    LaunchedEffect(deviceKey, revision, bookRevision, bookKey, localBooks) {
        // Bindings without an owned setup are dropped by the final == true. With no book selected,
        // every address-book binding that has a setup is kept.
        try {
            // Address-book bindings of this selection, or detached ones still matching its collection
            bindings.value = journal.list(deviceKey).filter { binding ->
                binding.source.kind == DavDeviceKind.ADDRESS_BOOK &&
                    contactOwnedSetup(binding)?.let { setup ->
                        book == null || setup.repositoryScope == book.repository.scope &&
                            (
                                setup.bookId == book.book.id ||
                                    binding.phase == DavDevicePhase.DETACHED &&
                                    binding.matchesContactCollection(book.book)
                            )
                    } == true
            }
            // Activation candidates are listed only for a "local" repository outside the
            // localBooks view. They are the books that allow DAV_TO_DEVICE, narrowed to the
            // selected book when one is given.
            adoptableBooks.value = if (
                localBooks || repository.scope != "local"
            ) {
                emptyList()
            } else {
                repository.books().filter { candidate ->
                    (book == null || candidate.id == book.book.id) &&
                        candidate.permitsDeviceContactDirection(DavDeviceDirection.DAV_TO_DEVICE)
                }
            }
            // Clears an earlier failure once a load succeeds.
            unavailable.value = false
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // On failure the old lists stay in state, but the body below hides them while this
            // flag is set.
            unavailable.value = true
        }
    }
    // With nothing to list and no failure, not even the disclosure header is drawn.
    if (bindings.value.isEmpty() && adoptableBooks.value.isEmpty() && !unavailable.value) return
    // When unavailable, the body shows only the failure text. Books that already match a binding
    // are left out of the activations, so each book appears either as an activation entry or as a
    // managed binding, never both.
    val body: @Composable () -> Unit = {
        if (unavailable.value) {
            Text(tr("dav_device.failure"), color = MaterialTheme.colorScheme.error)
        }
        val activations = if (unavailable.value) emptyList()
        else adoptableBooks.value.filter { candidate ->
            bindings.value.none { it.matchesContactCollection(candidate) }
        }
        activations.forEach { candidate ->
            key(candidate.id) {
                // Keying by book id keeps each entry's remembered state attached to its book when
                // the list reorders or shrinks.
                DavDeviceContactActivationEntry(
                    candidate,
                    repository,
                    journal,
                    containers,
                    deviceKey,
                    scope,
                )
            }
        }
        val managedBindings = if (unavailable.value) null else bindings.value
        managedBindings?.forEach { binding ->
            key(binding.id) {
                // Keyed by binding id for the same reason, so busy and error state follow the
                // binding.
                DavDeviceContactManagementSettings(
                    binding = binding,
                    journal = journal,
                    containers = containers,
                    deviceKey = deviceKey,
                )
            }
        }
    }
    // In the local-books and embedded views the caller already supplies the surrounding
    // disclosure. Otherwise the disclosure key is "<bookKey>:device", or the fixed key when no
    // book is selected.
    if (localBooks || embedded) {
        body()
    } else {
        SettingsDisclosure(
            book?.key?.let { "$it:device" } ?: "contacts.device_configured",
            tr("contacts.device_configured"),
        ) { body() }
    }
}
/**
 * Shows one radio row per DavDeviceStopAction entry. KEEP gets the keep label and every other
 * entry the delete label. The selection is driven only by action, so onChoose must update the
 * caller's state for the radio to move, and all rows are disabled while busy.
 */
@Composable
fun DavDeviceContactRemovalChoices(
    binding: DavDeviceBinding,
    action: DavDeviceStopAction,
    busy: Boolean,
    onChoose: (DavDeviceStopAction) -> Unit,
) {
    DavDeviceContactOrigin(binding)
    Text(
        tr("contacts.device_stop_explanation"),
        style = MaterialTheme.typography.bodySmall,
    )
    DavDeviceStopAction.entries.forEach { choice ->
        Row(verticalAlignment = Alignment.Top) {
            RadioButton(
                selected = action == choice,
                onClick = { onChoose(choice) },
                enabled = !busy,
            )
            Text(
                tr(
                    if (choice == DavDeviceStopAction.KEEP) "contacts.device_stop_keep"
                    else "contacts.device_stop_delete",
                ),
                modifier = Modifier.weight(1f).padding(top = 12.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Dismissal, by cancel or outside tap, is ignored while busy. Without a binding the message
 * depends on whether the book is synchronized. With a binding only the book name heads the stop
 * choices. Delete is enabled only when the caller reports ready and nothing is running.
 */
@Composable
fun CardDavAccountRemovalDialog(
    book: AddressBook,
    binding: DavDeviceBinding?,
    action: DavDeviceStopAction,
    ready: Boolean,
    busy: Boolean,
    error: String?,
    onChoose: (DavDeviceStopAction) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = {
            Text(tr("contacts.remove_carddav_action"))
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (binding == null) {
                    Text(
                        tr(
                            if (book.synchronized) "contacts.remove_carddav_synced"
                            else "contacts.remove_carddav_local",
                            "name" to book.name,
                        ),
                    )
                } else {
                    Text(book.name, style = MaterialTheme.typography.titleSmall)
                }
                binding?.let { selected ->
                    DavDeviceContactRemovalChoices(
                        binding = selected,
                        action = action,
                        busy = busy,
                        onChoose = onChoose,
                    )
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = ready && !busy) {
                Text(tr("list.delete"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text(tr("common.cancel")) }
        },
    )
}

@Composable
private fun DavDeviceContactManagementSettings(
    binding: DavDeviceBinding,
    journal: EncryptedDavDeviceBindings,
    containers: DavDeviceContainers,
    deviceKey: String,
) {
    // The management object is rebuilt only when the device key changes, and it shares this
    // journal and repository.
    val repository = remember { defaultAddressBookRepository() }
    val management = remember(deviceKey) {
        DavDeviceContactManagement(
            journal,
            deviceKey,
            repository,
            DavDeviceContactController(journal, deviceKey, repository, defaultAddressBookGateway()),
            containers,
        )
    }
    val scope = rememberCoroutineScope()
    val strings = LocalMorgaI18n.current
    // Keyed on the binding id, so a reused slot showing another binding starts idle, without an
    // error and with no open dialog.
    val busy = remember(binding.id) { mutableStateOf(false) }
    val error = remember(binding.id) { mutableStateOf<String?>(null) }
    val pendingStop = remember(binding.id) { mutableStateOf<DavDeviceBinding?>(null) }
    // Read from the current binding at composition time. It feeds the localized backup name passed
    // to stop.
    val backupName = binding.nativeAccountName
    // The busy check drops a second request while one is running, e.g. a double tap on resume.
    fun runStop(selected: DavDeviceBinding, action: DavDeviceStopAction) {
        if (busy.value) return
        busy.value = true
        error.value = null
        scope.launch {
            try {
                // Permission is needed only for DELETE. The request is made only when
                // hasPermission is false, because of the short-circuit.
                val permitted = action != DavDeviceStopAction.DELETE ||
                    containers.hasPermission(DavDeviceKind.ADDRESS_BOOK) ||
                    containers.requestPermission(DavDeviceKind.ADDRESS_BOOK)
                if (!permitted) {
                    error.value = strings.text("dav_device.permission")
                } else {
                    // The generation comes from the snapshot the user acted on, not from the
                    // binding currently shown. The fourth argument is true exactly for DELETE.
                    val finished = management.stop(
                        selected.id,
                        action,
                        strings.text(
                            "contacts.device_backup_name",
                            mapOf("name" to backupName),
                        ),
                        action == DavDeviceStopAction.DELETE,
                        selected.generation,
                    )
                    // A stop that did not finish is reported as pending rather than as an error.
                    if (!finished) {
                        error.value = strings.text("contacts.device_bridge_pending")
                    }
                }
                // Reached after a permission refusal and after a pending stop too. The dialog
                // closes and the message is shown in the controls.
                pendingStop.value = null
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // Other failures leave pendingStop set, so the dialog stays open and shows the
                // mapped error.
                error.value = contactSyncError(cause, strings)
            } finally {
                // Runs on every exit, including cancellation, so the controls never stay disabled.
                busy.value = false
            }
        }
    }
    // Resume repeats the stop with the action recorded on the binding. The controls offer it only
    // in the STOPPING phase.
    DavDeviceContactManagementControls(
        binding = binding,
        busy = busy.value,
        error = error.value,
        onManage = { pendingStop.value = binding },
        onResume = {
            runStop(binding, requireNotNull(binding.stopAction))
        },
    )
    // Passes the same busy flag and its setter, so a reconnect and a stop disable each other's
    // buttons.
    DavDeviceContactReconnectSettings(
        binding,
        journal,
        containers,
        deviceKey,
        repository,
        busy.value,
        { busy.value = it },
    )
    // stale compares the live binding with the snapshot. A snapshot at generation 3 and a binding
    // now at 4 gives stale = true, which disables both stop buttons.
    pendingStop.value?.let { selected ->
        DavDeviceContactStopDialog(
            binding = selected,
            busy = busy.value,
            error = error.value,
            stale = binding.generation != selected.generation,
            onDismiss = { if (!busy.value) pendingStop.value = null },
            onChoose = { action -> runStop(selected, action) },
        )
    }
}

/**
 * The resume button appears only while stopping. Manage is always shown, and both are disabled
 * while busy. A progress bar and the error text follow below.
 */
@Composable
fun DavDeviceContactManagementControls(
    binding: DavDeviceBinding,
    busy: Boolean,
    error: String?,
    onManage: () -> Unit,
    onResume: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        DavDeviceContactOrigin(binding)
        Text(
            tr(davDeviceDirectionLabel(binding.direction, DavDeviceKind.ADDRESS_BOOK)),
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            tr(
                when (binding.phase) {
                    DavDevicePhase.DETACHED -> "contacts.device_retained"
                    DavDevicePhase.STOPPING -> "contacts.device_stop_pending"
                    else -> "contacts.device_connected"
                },
            ),
        )
        if (binding.phase == DavDevicePhase.STOPPING) {
            TextButton(onClick = onResume, enabled = !busy) {
                Text(tr("contacts.device_resume_stop"))
            }
        }
        TextButton(onClick = onManage, enabled = !busy) {
            Text(tr("contacts.device_manage"))
        }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
fun DavDeviceContactStopDialog(
    binding: DavDeviceBinding,
    busy: Boolean,
    error: String?,
    stale: Boolean,
    onDismiss: () -> Unit,
    onChoose: (DavDeviceStopAction) -> Unit,
) {
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(tr("contacts.device_stop_title")) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                DavDeviceContactOrigin(binding)
                Text(tr("contacts.device_stop_explanation"))
                if (stale) {
                    Text(
                        tr("contacts.source_conflict_changed"),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Column {
                // A stale snapshot blocks both actions, so the user must cancel and reopen to act
                // on the current generation.
                val enabled = !busy && !stale
                // KEEP is hidden for detached bindings and for a stop already pending as DELETE;
                // DELETE is always offered. For example, STOPPING with KEEP pending shows both
                // buttons, while STOPPING with DELETE pending shows only DELETE.
                if (
                    binding.phase != DavDevicePhase.DETACHED &&
                    (binding.phase != DavDevicePhase.STOPPING ||
                        binding.stopAction != DavDeviceStopAction.DELETE)
                ) {
                    TextButton(
                        onClick = { onChoose(DavDeviceStopAction.KEEP) },
                        enabled = enabled,
                    ) { Text(tr("contacts.device_stop_keep")) }
                }
                TextButton(
                    onClick = { onChoose(DavDeviceStopAction.DELETE) },
                    enabled = enabled,
                ) { Text(tr("contacts.device_stop_delete")) }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text(tr("common.cancel")) }
        },
    )
}
