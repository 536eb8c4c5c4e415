/*
 * Asks for contact permission, then keeps the device sources that can create contacts and marks
 * access as granted. A refusal sets a localized message instead, and an exception sets a sanitized
 * one.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import java.util.concurrent.CancellationException

private suspend fun requestContactBookAccess(
    device: DeviceAddressBook,
    i18n: MorgaI18n,
    sources: MutableState<List<DeviceContactSource>>,
    deviceAccess: MutableState<Boolean>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // Requesting access reloads the device sources that accept new contacts.
    try {
        if (!device.requestPermission()) {
            error.value = i18n.text("contacts.linked_source_permission")
            return
        }
        sources.value = device.writableSources().filter { it.canCreate }
        deviceAccess.value = true
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancellation stops the caller instead of being shown as an error.
        throw cancelled
    } catch (problem: Exception) {
        error.value = safeUiError(problem)
    } finally {
        // Runs on every exit, including a refusal and cancellation.
        busy.value = false
    }
}
