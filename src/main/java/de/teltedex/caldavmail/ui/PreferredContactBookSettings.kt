/*
 * Shows a button that opens a dialog for picking the preferred contact book, and saves the pick as
 * a UI preference. Each time the dialog opens, it loads the stored preference, the books from the
 * local repository (plus a second repository when the cloud session has a user id) and the device
 * contact sources that can create contacts. Books and device sources share one label map and are
 * filtered and sorted into radio choices. All state is remembered Compose state, and the shared
 * busy flag disables every choice and the permission button while a load, permission request or
 * save runs.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultDeviceAddressBook
import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.deviceContactBookKey
import de.teltedex.caldavmail.domain.matchesContactBookPreference

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun PreferredContactBookSettings() {
    // Remembered so the same store and device address book are reused across recompositions; the
    // device book may be null, and every use of it checks for that.
    val preferences = remember { defaultPreferencesStore() }
    val device = remember { defaultDeviceAddressBook() }
    val scope = rememberCoroutineScope()
    // Holds the stored key, or the blank key for no preference; the radio buttons compare it with
    // each choice key.
    var preferred by remember { mutableStateOf("") }
    var books by remember { mutableStateOf(emptyList<BookSelection>()) }
    var sources by remember { mutableStateOf(emptyList<DeviceContactSource>()) }
    var deviceAccess by remember { mutableStateOf(false) }
    var open by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val phoneStorageFallback = tr("contacts.phone_storage")
    val i18n = LocalMorgaI18n.current
    // Recomputed only when books, sources, language or fallback text change; a device source with
    // a blank label is shown with the translated phone-storage text.
    val labels = remember(books, sources, i18n, phoneStorageFallback) {
        withUniqueContactLabels(
            contactBookLabels(books, i18n) + sources.associate {
                deviceContactBookKey(it.key) to it.label.ifBlank { phoneStorageFallback }
            }
        )
    }
    // Read-only books and the book with id "collected-mail-addresses" are left out, while device
    // sources are all offered; pairs are sorted by lower-cased label, so "alpha" comes before
    // "Beta".
    val choices = (books.filter { it.book.writable && it.book.id != "collected-mail-addresses" }.map { it.key } +
        sources.map { deviceContactBookKey(it.key) })
        .map { it to labels.getValue(it) }
        .sortedBy { it.second.lowercase() }

    // Keyed on open, so the data is reloaded on every opening; the effect also restarts on closing
    // but returns at once.
    LaunchedEffect(open) {
        if (!open) return@LaunchedEffect
        busy = true
        error = null
        try {
            preferred = preferences.loadUiValue("preferred-contact-book").orEmpty()
            val session = defaultMorgaCloudSessionStore().load()
            val repositories = listOfNotNull(
                defaultAddressBookRepository(),
                session?.userId?.let { defaultAddressBookRepository(it) },
            )
            books = repositories.flatMap { repository -> repository.books().map { BookSelection(repository, it) } }
            // A stored preference that matches a book is replaced by that book's key so its radio
            // button shows as selected; if nothing matches, the raw stored value is kept.
            preferred = books.firstOrNull { matchesContactBookPreference(preferred, it.repository.scope, it.book.id) }?.key
                ?: preferred
            // Without contacts permission the device sources stay empty.
            sources = try {
                // Set before the sources are read, so it is false when there is no device book; a
                // SecurityException leaves the list empty.
                deviceAccess = device?.hasLinkedReadPermission() == true
                device?.writableSources().orEmpty().filter { it.canCreate }
            } catch (cause: SecurityException) {
                emptyList()
            }
        } catch (cause: CancellationException) {
            // Cancellation, such as the dialog closing mid-load, is rethrown instead of being
            // shown as an error.
            throw cause
        } catch (cause: Exception) {
            // Any other failure shows as an error text in the dialog, and busy is still cleared by
            // the finally block.
            error = safeUiError(cause)
        } finally {
            busy = false
        }
    }

    OutlinedButton(onClick = { open = true }) { Text(tr("contacts.preferred_book")) }
    if (open) {
        SettingsPageDialog(
            onDismissRequest = { open = false },
            { Text(tr("contacts.preferred_book")) },
            text = {
                Column(
                    modifier = Modifier
                        .then(if (LocalMobileSettingsPages.current) Modifier.fillMaxSize() else Modifier.heightIn(max = 360.dp))
                        .verticalScroll(rememberScrollState()),
                ) {
                    Text(tr("contacts.preferred_book_help"))
                    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    // Offered only when a device book exists and linked read access has not been
                    // granted yet.
                    if (device != null && !deviceAccess) {
                        TextButton(
                            enabled = !busy,
                            onClick = {
                                busy = true
                                error = null
                                scope.launch {
                                    runCatching {
                                        deviceAccess = device.requestLinkedReadPermission()
                                        // Sources are refreshed only when the request grants
                                        // access; otherwise the list keeps its earlier contents.
                                        if (deviceAccess) sources = device.writableSources()
                                            .filter { source -> source.canCreate }
                                    }
                                        .onFailure { cause ->
                                            if (cause is CancellationException) throw cause
                                            // Non-cancellation failures are shown in the dialog
                                            // and the flag below is still cleared.
                                            error = safeUiError(cause)
                                        }
                                    busy = false
                                }
                            },
                        ) { Text(tr("contacts.device_access")) }
                    }
                    // The blank no-preference option is always listed first, ahead of the sorted
                    // choices.
                    listOf("" to tr("contacts.no_preferred_book")).plus(choices).forEach { (key, label) ->
                        TextButton(
                            enabled = !busy,
                            onClick = {
                                busy = true
                                error = null
                                scope.launch {
                                    runCatching {
                                        // The blank "no preference" key is saved as it is; loading
                                        // reads it back as no preference.
                                        preferences.saveUiValue("preferred-contact-book", key)
                                        preferred = key
                                        // Closing happens only after a successful save; on failure
                                        // the dialog stays open and shows the error.
                                        open = false
                                    }.onFailure { cause ->
                                        if (cause is CancellationException) throw cause
                                        error = safeUiError(cause)
                                    }
                                    busy = false
                                }
                            },
                        ) {
                            // Passing null for onClick leaves the whole row's TextButton to handle
                            // the tap.
                            RadioButton(selected = preferred == key, onClick = null)
                            Spacer(Modifier.width(8.dp))
                            Text(label)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { open = false }) { Text(tr("common.close")) } },
            pageTitle = tr("contacts.preferred_book"),
        )
    }
}
