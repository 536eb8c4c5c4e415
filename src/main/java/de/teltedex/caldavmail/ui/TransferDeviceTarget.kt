package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.ContactTransferResult
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceAddressContact
import de.teltedex.caldavmail.domain.DeviceContactSource

/** One device source of a transfer; device books have no server to synchronize. */
internal suspend fun transferDeviceTarget(
    device: DeviceAddressBook,
    entries: List<DeviceAddressContact>,
    target: DeviceContactSource,
    move: Boolean,
): ContactTransferResult = transferBetweenBooks(device, entries, target, move)
