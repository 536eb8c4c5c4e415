/*
 * Asks the device address book for permission, then loads its contact sources and marks device
 * access ready. A denial or any other failure is reported through the shared error state.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import java.util.concurrent.CancellationException

internal suspend fun checkDeviceAccess(
    deviceAddressBook: DeviceAddressBook,
    permissionDeniedText: String,
    deviceSources: MutableState<List<DeviceContactSource>>,
    selectedDeviceSourceId: MutableState<String?>,
    preferredDeviceSourceId: MutableState<String?>,
    deviceAccessReady: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        if (!deviceAddressBook.requestPermission()) {
            error.value = permissionDeniedText
            return
        }
        loadDeviceSources(deviceSources, selectedDeviceSourceId, preferredDeviceSourceId, deviceAddressBook)
        deviceAccessReady.value = true
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that the coroutine still stops, rather than showing the
        // cancellation as an error.
        throw e
    } catch (e: Exception) {
        error.value = safeUiError(e)
    } finally {
        // Busy is cleared on every exit path, including denial, failure and cancellation.
        busy.value = false
    }
}
