/*
 * Bundles a coroutine scope, Compose states and the device address book so that a device contact
 * refresh runs from one call with no arguments.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource

import kotlinx.coroutines.CoroutineScope

internal class DeviceContactRefreshAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val status: MutableState<String>,
    private val device: DeviceAddressBook,
    private val i18n: MorgaI18n,
    private val permission: MutableState<Boolean>,
    private val books: MutableState<List<DeviceContactSource>>,
) {
    /**
     * Each call hands the same state holders to refreshDeviceContacts, so repeated refreshes
     * update the same values.
     */
    operator fun invoke() = refreshDeviceContacts(scope, busy, error, status, device, i18n, permission, books)
}
