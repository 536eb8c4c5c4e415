/*
 * Saves a reader's mailbox as a contact, either in a device address book or in a selected
 * repository book, then reports the result through onSaved or the error state. For repository
 * books it checks the account scope, and it synchronizes or refreshes the book before the write
 * and again after a successful one. Two known failure messages map to caller-supplied strings.
 * busy is cleared on every exit, including cancellation.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal suspend fun addReaderContact(
    selectedDevice: DeviceContactSource?,
    device: DeviceAddressBook?,
    selectedBook: BookSelection?,
    address: ReaderMailbox,
    permissionDenied: String,
    sourceUnavailable: String,
    accountChanged: String,
    onSaved: (Boolean) -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // The device path runs only when both the source and the address book are non-null;
        // otherwise the repository selection is used.
        if (selectedDevice != null && device != null) {
            val saved = device.addMailContact(selectedDevice, address.name, address.email)
            onSaved(saved)
        } else {
            // With no book selected, the function returns without calling onSaved, but finally
            // still clears busy.
            val selected = selectedBook ?: return
            val repository = selected.repository
            val book = selected.book
            // Non-local books must belong to the currently signed-in cloud account.
            check(
                repository.scope == "local" ||
                    defaultMorgaCloudSessionStore().load()?.userId == repository.scope
            ) { accountChanged }
            val cloud = defaultMorgaCloudController()
            if (book.synchronized) cloud.synchronizeAddressBooks(repository)
            if (book.source != null) repository.refresh(book)
            val saved = repository.addMailContact(book.id, address.name, address.email)
            // A failed save skips the second refresh and sync pass.
            if (saved) {
                if (book.source != null) repository.refresh(book)
                if (book.synchronized) cloud.synchronizeAddressBooks(repository)
            }
            onSaved(saved)
        }
    } catch (caught: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being shown as an error.
        throw caught
    } catch (caught: Exception) {
        error.value = when (caught.message) {
            "contacts.android_permission" -> permissionDenied
            "contacts.source_unavailable" -> sourceUnavailable
            else -> caught.safeUiError()
        }
    } finally {
        busy.value = false
    }
}
