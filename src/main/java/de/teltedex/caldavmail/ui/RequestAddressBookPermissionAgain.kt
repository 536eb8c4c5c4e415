/*
 * Repeats the device address book permission request through a separate suspending function.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DeviceAddressBook

private suspend fun requestAddressBookPermissionAgain(device: DeviceAddressBook) {
    device.requestPermission()
}
