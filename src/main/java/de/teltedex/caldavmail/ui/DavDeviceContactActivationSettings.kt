/*
 * Lets the user pick a sync direction for one address book and turn it into device contacts in two
 * steps. First a preview step requests contact permission if needed and asks the activation object
 * for a reviewed choice. Then a confirmation dialog activates exactly that choice. The entry
 * composable keeps all screen state keyed to the book id, so switching books resets direction,
 * busy flag, error and pending choice. Both steps run through act, which lets only one coroutine
 * run at a time. The direction list and the dialog hold no state and report back through
 * callbacks.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.DavDeviceContactActivation
import de.teltedex.caldavmail.domain.DavDeviceContactActivationChoice
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.DavDeviceKind
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import de.teltedex.caldavmail.domain.defaultAddressBookGateway
import de.teltedex.caldavmail.domain.permitsDeviceContactDirection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import java.util.concurrent.CancellationException

@Composable
fun DavDeviceContactActivationEntry(
    book: AddressBook,
    repository: AddressBookRepository,
    journal: EncryptedDavDeviceBindings,
    containers: DavDeviceContainers,
    device: String,
    scope: CoroutineScope,
) {
    val i18n = LocalMorgaI18n.current
    // Keyed only on book.id, so a change in the other arguments alone keeps the instance built
    // first.
    val activation = remember(book.id) {
        DavDeviceContactActivation(
            bindings = journal,
            containers = containers,
            deviceKey = device,
            repository = repository,
            gateway = defaultAddressBookGateway(),
        )
    }
    var direction by remember(book.id) {
        // Writable books start with BOTH; read-only books start with DAV_TO_DEVICE, since they
        // presumably cannot accept device edits.
        mutableStateOf(if (book.writable) DavDeviceDirection.BOTH else DavDeviceDirection.DAV_TO_DEVICE)
    }
    var busy by remember(book.id) { mutableStateOf(false) }
    var error by remember(book.id) { mutableStateOf<String?>(null) }
    var choice by remember(book.id) { mutableStateOf<DavDeviceContactActivationChoice?>(null) }
    // Runs one step at a time; failures other than cancellation become the shown error text.
    fun act(block: suspend () -> Unit) {
        // Setting busy before launch makes the next recomposition disable every button, and this
        // guard drops a second tap that arrives in between.
        if (busy) return
        busy = true
        error = null
        scope.launch {
            // Cancellation is rethrown so that a cancelled scope ends quietly instead of showing
            // as an error; finally still clears busy.
            try { block() } catch (c: CancellationException) { throw c } catch (e: Exception) {
                error = contactSyncError(e, i18n)
            } finally { busy = false }
        }
    }
    DavDeviceContactOrigin(book)
    DavDeviceContactDirectionChoices(
        book = book,
        selected = direction,
        busy = busy,
        onChoose = { direction = it },
    )
    TextButton(
        onClick = {
            act {
                // A refused permission request makes check throw with the "dav_device.permission"
                // message, which act turns into the shown error.
                if (!containers.hasPermission(DavDeviceKind.ADDRESS_BOOK)) {
                    check(containers.requestPermission(DavDeviceKind.ADDRESS_BOOK)) { "dav_device.permission" }
                }
                // A non-null choice is what opens the confirmation dialog below.
                choice = activation.review(book.id, direction)
            }
        },
        enabled = !busy && permitsDeviceContactDirection(book, direction),
    ) { Text(tr("contacts.preview")) }
    // The progress bar appears under the preview button for either step.
    if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    // While the dialog is open, its own error line shows the error instead, so it is never printed
    // twice.
    if (choice == null) error?.let { Text(text = it, color = MaterialTheme.colorScheme.error) }
    // The dialog is stale when the reviewed book no longer equals the current one; confirm is then
    // disabled. On a failed activation choice stays set, so the dialog remains open with the
    // error.
    choice?.let { reviewed ->
        DavDeviceContactActivationDialog(
            choice = reviewed,
            busy = busy,
            stale = reviewed.book != book,
            error = error,
            onDismiss = { if (!busy) { choice = null; error = null } },
            onConfirm = { act { activation.activate(reviewed); choice = null } },
        )
    }
}

@Composable
fun DavDeviceContactDirectionChoices(
    book: AddressBook?,
    selected: DavDeviceDirection,
    busy: Boolean,
    onChoose: (DavDeviceDirection) -> Unit,
) {
    // One row per enum entry; a radio is disabled while busy, when book is null, or when the book
    // does not permit that direction.
    DavDeviceDirection.entries.forEach { value ->
        Row(verticalAlignment = Alignment.Top) {
            RadioButton(
                selected = selected == value,
                onClick = { onChoose(value) },
                enabled = !busy && book != null && permitsDeviceContactDirection(book, value),
            )
            Text(
                text = tr(davDeviceDirectionLabel(value, DavDeviceKind.ADDRESS_BOOK)),
                modifier = Modifier.weight(1f).padding(top = 12.dp),
            )
        }
    }
}

@Composable
fun DavDeviceContactActivationDialog(
    choice: DavDeviceContactActivationChoice,
    busy: Boolean,
    stale: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // While busy, neither an outside tap nor Cancel closes the dialog, so a running activation
    // cannot lose its dialog mid-step.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(onConfirm, enabled = !busy && !stale) { Text(tr("contacts.enable")) }
        },
        dismissButton = { TextButton(onDismiss, enabled = !busy) { Text(tr("action.cancel")) } },
        title = { Text(tr("contacts.device_setup_confirm")) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                DavDeviceContactOrigin(choice.book)
                Text(
                    text = tr(davDeviceDirectionLabel(choice.direction, DavDeviceKind.ADDRESS_BOOK)),
                )
                // The count comes from the review step, so it reflects the data at preview time,
                // not at confirm time.
                Text(tr("contacts.device_setup_explanation", "count" to choice.count))
                // Shown together with the disabled confirm button, this tells the user to close
                // the dialog and preview again.
                if (stale) {
                    Text(
                        text = tr("contacts.source_conflict_changed"),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                error?.let { Text(text = it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
