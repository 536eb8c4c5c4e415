/*
 * Asks the device address book for permission, suspending until that request returns.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DeviceAddressBook

private suspend fun requestAddressBookPermission(device: DeviceAddressBook) {
    device.requestPermission()
}
