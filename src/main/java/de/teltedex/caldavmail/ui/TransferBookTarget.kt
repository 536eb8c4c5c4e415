package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.ContactTransferResult
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceAddressContact
import de.teltedex.caldavmail.domain.MorgaCloudController

/** One app book of a transfer; a cloud book is written only while its account is signed in. */
internal suspend fun transferBookTarget(
    device: DeviceAddressBook,
    target: BookSelection,
    entries: List<DeviceAddressContact>,
    move: Boolean,
    hasSubscription: Boolean,
    cloud: MorgaCloudController,
): ContactTransferResult {
    checkAccount(cloud, target)
    return transferContacts(device, target, entries, move, hasSubscription, cloud)
}
