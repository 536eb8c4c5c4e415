package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Asks for the phone's contacts (the system question when not granted yet), then reads the phone's
 * contact books again through [DeviceContactLoader]; a refusal is said in [status]. One run at a
 * time: [busy] guards it.
 */
internal fun refreshDeviceContacts(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    status: MutableState<String>,
    device: DeviceAddressBook,
    i18n: MorgaI18n,
    permission: MutableState<Boolean>,
    books: MutableState<List<DeviceContactSource>>,
) {
    if (busy.value) return
    busy.value = true
    error.value = ""
    status.value = ""
    scope.launch {
        try {
            val granted = try {
                device.requestLinkedReadPermission()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                false
            }
            if (!granted) status.value = i18n.text("contacts.permission_denied")
            DeviceContactLoader(i18n, device, permission, books, error)()
        } finally {
            busy.value = false
        }
    }
}
