/*
 * Connects a reviewed reconnect plan, clears the stored plan, then synchronizes the binding, all
 * behind a permission check.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceContactController
import de.teltedex.caldavmail.domain.DavDeviceContactReconnect
import de.teltedex.caldavmail.domain.DavDeviceContactReconnectPlan
import de.teltedex.caldavmail.domain.DavDeviceContainers

internal suspend fun connectAndSyncContactReconnect(
    reconnect: DavDeviceContactReconnect,
    plan: DavDeviceContactReconnectPlan,
    controller: DavDeviceContactController,
    binding: DavDeviceBinding,
    containers: DavDeviceContainers,
    planState: MutableState<DavDeviceContactReconnectPlan?>,
    permission: suspend (DavDeviceContainers) -> Boolean,
) {
    check(permission(containers)) { "dav_device.permission" }
    reconnect.connect(plan)
    // Cleared only after connect returns, so a throwing connect leaves the plan in state and skips
    // synchronization.
    planState.value = null
    controller.synchronize(binding.id)
}
