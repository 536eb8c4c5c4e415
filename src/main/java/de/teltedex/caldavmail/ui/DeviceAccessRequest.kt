/*
 * Requests address book access; on a grant, bumps the reload counter so anything reading it
 * recomposes, then calls the change callback.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DeviceAddressBook

private suspend fun requestDeviceAccess(
    device: DeviceAddressBook,
    onDeviceAccessChanged: () -> Unit,
    reload: MutableIntState,
    busy: MutableState<Boolean>,
) {
    try {
        if (device.requestPermission()) {
            reload.intValue += 1
            onDeviceAccessChanged()
        }
    } finally {
        // Cleared in finally, so it resets on denial or exception too.
        busy.value = false
    }
}
