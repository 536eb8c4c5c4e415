/*
 * Unpacks a book selection into repository and book, then starts transferDeviceContacts with a
 * callback that synchronizes afterwards.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.ContactTransferResult
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceAddressContact
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.transferDeviceContacts

/**
 * The lambda captures hasSubscription and cloud; transferDeviceContacts supplies repository and
 * book and decides whether and when synchronizeTransfer runs.
 */
suspend fun transferContacts(
    device: DeviceAddressBook,
    target: BookSelection,
    entries: List<DeviceAddressContact>,
    move: Boolean,
    hasSubscription: Boolean,
    cloud: MorgaCloudController
): ContactTransferResult =
    transferDeviceContacts(
        device,
        target.repository,
        target.book,
        entries,
        move,
        { repository, book ->
            synchronizeTransfer(hasSubscription, cloud, repository, book)
        }
    )
