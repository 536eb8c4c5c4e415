/*
 * Checks permission, then has the reconnect helper review a plan for the binding with the
 * currently selected id and direction, storing the result in state.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceContactReconnect
import de.teltedex.caldavmail.domain.DavDeviceContactReconnectPlan
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceDirection

internal suspend fun reviewContactReconnectPlan(
    reconnect: DavDeviceContactReconnect,
    binding: DavDeviceBinding,
    containers: DavDeviceContainers,
    selected: MutableState<String>,
    direction: MutableState<DavDeviceDirection>,
    plan: MutableState<DavDeviceContactReconnectPlan?>,
    permission: suspend (DavDeviceContainers) -> Boolean,
) {
    check(permission(containers)) { "dav_device.permission" }
    // Both states are read once at call time, and the new plan replaces any earlier one.
    plan.value = reconnect.review(binding.id, selected.value, direction.value)
}
