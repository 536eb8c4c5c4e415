package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DeviceAddressBook

/** The grant button's action: asks for contacts access; the reload that follows reads the sources. */
internal fun deviceSyncAction(device: DeviceAddressBook): suspend () -> Unit = { device.requestLinkedReadPermission() }
