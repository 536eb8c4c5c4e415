/*
 * Lists the device's contact books, leaving out DAV-backed ones, and lets the user delete the
 * contacts of a writable book in two steps: first review, then confirm. The composable keeps all
 * state in remembered MutableState holders and passes them to plain helper functions. Those
 * helpers launch coroutines on the composition scope, set the shared busy flag, and clear it in
 * finally. load reads the permission and the source list; it runs on first composition, after a
 * successful refresh and after a deletion. The dialog shows whenever a source is selected.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactBookDeletionReview
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.contactAccountParts
import de.teltedex.caldavmail.domain.defaultDeviceAddressBook
import de.teltedex.caldavmail.domain.supportsBookContactDeletion
import de.teltedex.caldavmail.domain.isDavDeviceContactSource

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun DeviceContactBookManagementSettings() {
    // Computed once per composition; if no device address book is returned, nothing is emitted,
    // not even the dialog.
    val device = remember { defaultDeviceAddressBook() } ?: return
    val scope = rememberCoroutineScope()
    // Read here because the helper functions are not composable and cannot read composition locals
    // themselves.
    val i18n = LocalMorgaI18n.current
    val sources = remember { mutableStateOf<List<DeviceContactSource>>(emptyList()) }
    // refresh, inspect and remove all return early while this is set, and the buttons are
    // disabled, so only one operation runs at a time.
    val busy = remember { mutableStateOf(false) }
    // Errors from loading and refreshing show in the section, while review and delete errors go to
    // dialogError inside the dialog.
    val error = remember { mutableStateOf<String?>(null) }
    val status = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf<DeviceContactSource?>(null) }
    val review = remember { mutableStateOf<DeviceContactBookDeletionReview?>(null) }
    val dialogError = remember { mutableStateOf<String?>(null) }
    // Read synchronously so the button label is correct before the first load finishes.
    val readPermission = remember { mutableStateOf(device.hasLinkedReadPermission()) }

    SettingsDisclosure("contacts.device_books_management", tr("contacts.local_sources_heading")) {
        DavDeviceContactConfiguredSettings(embedded = true)

        // Restarts only if device changes, and device is remembered. Cancellation is rethrown so
        // that the catch-all below does not swallow the effect being cancelled when it leaves
        // composition.
        LaunchedEffect(device) {
            try {
                load(device, readPermission, sources)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                error.value = contactSyncError(exception, i18n)
            }
        }

        TextButton(
            onClick = { refresh(scope, busy, error, status, device, i18n, readPermission, sources) },
            enabled = !busy.value,
        ) {
            // Without read permission the same button asks for access, because refresh requests
            // permission before loading.
            Text(tr(if (readPermission.value) "contacts.refresh" else "contacts.linked_source_allow_access"))
        }
        if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        error.value?.let { Text(text = it, color = MaterialTheme.colorScheme.error) }
        status.value?.let { Text(text = it) }
        for (source in sources.value) {
            // Ties each row's composition state to the source key, so reloads that reorder the
            // list keep rows matched to their sources.
            key(source.key) {
                SettingsSourceActionRow(
                    content = {
                        Text(source.label.ifBlank { tr("contacts.phone_storage") })
                        source.contactAccountParts()?.get(1)?.takeIf { it.isNotBlank() }?.let {
                            Text(text = "${tr("account.username")}: $it", style = MaterialTheme.typography.bodySmall)
                        }
                    },
                    action = {
                        if (source.canCreate && source.supportsBookContactDeletion) {
                            // Offered only when the source has both canCreate and
                            // supportsBookContactDeletion; every other source gets the read-only
                            // note.
                            OutlinedButton(
                                onClick = { inspect(scope, busy, selected, review, dialogError, status, device, i18n, source) },
                                enabled = !busy.value,
                            ) {
                                Text(tr("contacts.device_book_delete"))
                            }
                        } else {
                            Text(
                                text = tr("contacts.device_book_read_only"),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    },
                )
            }
        }
    }

    // Placed outside the disclosure. inspect sets selected before the review loads, so the dialog
    // opens right away with a progress bar.
    val source = selected.value
    if (source != null) {
        // Remembered without keys. This is safe to keep because it reads the state holders when
        // called. It does nothing while busy, so a running review or delete keeps its dialog.
        val onDismiss: () -> Unit = remember {
            {
                if (!busy.value) {
                    selected.value = null
                    review.value = null
                    dialogError.value = null
                }
            }
        }
        // Passes the review being shown, and remove refuses to act if review.value has changed
        // since then.
        val onDelete: () -> Unit = remember {
            {
                review.value?.let { current ->
                    remove(scope, busy, review, dialogError, device, i18n, selected, status, readPermission, sources, current)
                }
            }
        }
        DeviceContactBookDeletionDialog(
            source = source,
            review = review.value,
            busy = busy.value,
            error = dialogError.value,
            onReview = { inspect(scope, busy, selected, review, dialogError, status, device, i18n, source) },
            onDismiss = onDismiss,
            onDelete = onDelete,
        )
    }
}

@Composable
fun DeviceContactBookDeletionDialog(
    source: DeviceContactSource,
    review: DeviceContactBookDeletionReview?,
    busy: Boolean,
    error: String?,
    onReview: () -> Unit,
    onDismiss: () -> Unit,
    onDelete: () -> Unit,
) {
    // Outside taps and back presses are ignored while an operation runs, the same as the Cancel
    // button.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(tr("contacts.device_book_delete")) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(source.label.ifBlank { tr("contacts.phone_storage") }, style = MaterialTheme.typography.titleSmall)
                source.contactAccountParts()?.get(1)?.takeIf { it.isNotBlank() }?.let {
                    Text("${tr("account.username")}: $it")
                }
                if (review != null) {
                    // The contact count appears only once a review has loaded.
                    Text(tr("contacts.device_book_confirm", "count" to review.count))
                }
                Text(tr("contacts.device_book_sync_warning"), color = MaterialTheme.colorScheme.error)
                Text(tr("contacts.device_book_account_remains"), style = MaterialTheme.typography.bodySmall)
                // Shown when the review found contacts but canDelete is false; in that case the
                // Delete button stays disabled.
                if (review != null && review.count > 0 && !review.canDelete) {
                    Text(tr("contacts.device_book_read_only"))
                }
                if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                error?.let { Text(text = it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            if (review == null && !busy) {
                TextButton(onClick = onReview) { Text(tr("contacts.device_book_review")) }
            } else {
                TextButton(
                    onClick = onDelete,
                    enabled = !busy && review?.canDelete == true,
                ) {
                    Text(tr("morga.delete"))
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text(tr("morga.cancel")) }
        },
    )
}

/**
 * Reads the permission again each time, so a revoked permission empties the list instead of
 * showing stale sources.
 */
private suspend fun load(
    device: DeviceAddressBook,
    readPermission: MutableState<Boolean>,
    sources: MutableState<List<DeviceContactSource>>,
) {
    readPermission.value = device.hasLinkedReadPermission()
    sources.value = if (readPermission.value) {
        device.managementSources().filterNot { it.isDavDeviceContactSource() }
    } else {
        emptyList()
    }
}

/**
 * Clears earlier messages, then asks for permission on every refresh; a denial shows the
 * permission message instead of loading.
 */
private fun refresh(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    device: DeviceAddressBook,
    i18n: MorgaI18n,
    readPermission: MutableState<Boolean>,
    sources: MutableState<List<DeviceContactSource>>,
) {
    if (busy.value) return
    busy.value = true
    error.value = null
    status.value = null
    scope.launch {
        try {
            if (device.requestPermission()) {
                load(device, readPermission, sources)
            } else {
                error.value = i18n.text("contacts.linked_source_permission")
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            error.value = contactSyncError(exception, i18n)
        } finally {
            // Runs on success, failure and cancellation, so the buttons are re-enabled in every
            // case.
            busy.value = false
        }
    }
}

private fun inspect(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    selected: MutableState<DeviceContactSource?>,
    review: MutableState<DeviceContactBookDeletionReview?>,
    dialogError: MutableState<String?>,
    status: MutableState<String?>,
    device: DeviceAddressBook,
    i18n: MorgaI18n,
    source: DeviceContactSource,
) {
    if (busy.value) return
    // Setting selected first opens the dialog immediately; clearing review and dialogError drops
    // anything left from an earlier source.
    selected.value = source
    review.value = null
    dialogError.value = null
    busy.value = true
    status.value = null
    scope.launch {
        try {
            // A failure leaves review null, which brings back the Review button for a retry.
            review.value = device.reviewBookContactDeletion(source)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            dialogError.value = contactSyncError(exception, i18n)
        } finally {
            busy.value = false
        }
    }
}

private fun remove(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    review: MutableState<DeviceContactBookDeletionReview?>,
    dialogError: MutableState<String?>,
    device: DeviceAddressBook,
    i18n: MorgaI18n,
    selected: MutableState<DeviceContactSource?>,
    status: MutableState<String?>,
    readPermission: MutableState<Boolean>,
    sources: MutableState<List<DeviceContactSource>>,
    current: DeviceContactBookDeletionReview,
) {
    // Only delete what the user confirmed; a changed review is ignored.
    if (busy.value || current != review.value) return
    busy.value = true
    dialogError.value = null
    scope.launch {
        try {
            // Write access is requested just before each deletion; a denial becomes an exception
            // and is reported like any other failure.
            if (!device.requestTransferWritePermission()) throw IllegalStateException("contacts.linked_source_permission")
            device.deleteBookContacts(current)
            // Clearing selected closes the dialog, and the status line reports how many contacts
            // the confirmed review covered.
            review.value = null
            selected.value = null
            status.value = i18n.text("contacts.device_book_deleted", mapOf("count" to current.count))
            // Reloads so the list reflects the deletion.
            load(device, readPermission, sources)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // Dropping the review makes the confirm button revert to Review, so another delete
            // attempt needs a fresh review.
            review.value = null
            dialogError.value = contactSyncError(exception, i18n)
        } finally {
            busy.value = false
        }
    }
}
