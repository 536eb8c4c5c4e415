/*
 * Runs the controller's synchronization for one binding, but only after the permission callback
 * approves the containers.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceContactController
import de.teltedex.caldavmail.domain.DavDeviceContainers

internal suspend fun syncDavDeviceContacts(
    controller: DavDeviceContactController,
    binding: DavDeviceBinding,
    containers: DavDeviceContainers,
    permission: suspend (DavDeviceContainers) -> Boolean,
) {
    // A refusal throws IllegalStateException and synchronize is never called.
    check(permission(containers)) { "dav_device.permission" }
    controller.synchronize(binding.id)
}
