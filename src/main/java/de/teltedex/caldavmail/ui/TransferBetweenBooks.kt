/*
 * Forwards the device book, chosen contacts, target source and move flag unchanged to
 * transferBetweenDeviceBooks and returns its transfer result.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.ContactTransferResult
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceAddressContact
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.transferBetweenDeviceBooks

/**
 * Arguments keep the domain function's order, so nothing is reordered or checked here.
 */
suspend fun transferBetweenBooks(
    device: DeviceAddressBook,
    entries: List<DeviceAddressContact>,
    target: DeviceContactSource,
    move: Boolean
): ContactTransferResult =
    transferBetweenDeviceBooks(device, entries, target, move)
