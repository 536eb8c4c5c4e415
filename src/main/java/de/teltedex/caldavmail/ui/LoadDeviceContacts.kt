package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.isDavDeviceContactSource

/**
 * Reads whether the phone's contacts may be read and, if so, the phone's contact books; the DAV
 * bridge's own accounts are left out, since they are app books already (as the device books page
 * leaves them out). Without the permission the list is empty.
 */
internal suspend fun loadDeviceContacts(
    device: DeviceAddressBook,
    permission: MutableState<Boolean>,
    books: MutableState<List<DeviceContactSource>>,
) {
    permission.value = device.hasLinkedReadPermission()
    books.value = if (permission.value) device.managementSources().filterNot { it.isDavDeviceContactSource() } else emptyList()
}
