/*
 * Two private suspend helpers write a contact edit through DeviceAddressBook and call onSaved only
 * when the write returns. Cancellation is rethrown so the coroutine stops. Any other exception
 * becomes a localized message in the shared error state, chosen by its message key. Each helper
 * clears its busy flag in finally, on success, failure or cancellation.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceAddressContact
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.VCardDocument

import java.util.concurrent.CancellationException

private suspend fun saveDeviceCard(device: DeviceAddressBook, contact: DeviceAddressContact, source: DeviceContactSource, card: VCardDocument, updated: VCardDocument, onSaved: () -> Unit, i18n: MorgaI18n, error: MutableState<String?>, busy: MutableState<Boolean>) {
    // onSaved runs only after saveContact returns without throwing, so a failed write never
    // reports success.
    try { device.saveContact(contact, source, card, updated); onSaved() }
    catch (error_: CancellationException) { throw error_ }
    catch (error_: Exception) {
        // Known failure keys are shown as they are; anything else gets the generic message.
        val capability = error_.message?.takeIf { it == "contacts.source_changed" || it == "contacts.android_permission" || it == "contacts.source_unavailable" }
        error.value = i18n.text(capability ?: "contacts.device_edit_failed")
    } finally { busy.value = false }
}

private suspend fun saveSimContact(contact: DeviceAddressContact?, device: DeviceAddressBook, source: DeviceContactSource, onSaved: () -> Unit, i18n: MorgaI18n, name: MutableState<String>, phone: MutableState<String>, error: MutableState<String?>, saving: MutableState<Boolean>) {
    try {
        // A null contact means a new entry, which goes through saveContact; an existing one is
        // edited by updateSimContact.
        if (contact == null) {
            // A new SIM entry without a name is stored under its number.
            val resolvedName = name.value.ifBlank { phone.value }
            device.saveContact(null, source, null, VCardDocument.create(resolvedName, phone = phone.value))
        } else device.updateSimContact(contact, name.value, phone.value)
        onSaved()
    } catch (error_: CancellationException) { throw error_ }
    catch (error_: Exception) {
        // Only the permission and invalid-number keys are shown directly; for example, a null
        // message falls back to contacts.sim_edit_failed.
        error.value = i18n.text(error_.message?.takeIf { it == "contacts.android_permission" || it == "contacts.sim_invalid_number" } ?: "contacts.sim_edit_failed")
    } finally { saving.value = false }
}
