/*
 * Loads the device's contact books into shared Compose states and turns a failure into error text
 * built by contactSyncError, instead of letting it escape.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource

import java.util.concurrent.CancellationException

internal class DeviceContactLoader(
    private val i18n: MorgaI18n,
    private val device: DeviceAddressBook,
    private val permission: MutableState<Boolean>,
    private val books: MutableState<List<DeviceContactSource>>,
    private val error: MutableState<String>,
) {
    suspend operator fun invoke() {
        try {
            loadDeviceContacts(device, permission, books)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            error.value = contactSyncError(failure, i18n)
        }
    }
}
