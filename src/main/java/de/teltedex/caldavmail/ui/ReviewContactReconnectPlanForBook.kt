/*
 * Checks permission, then reviews a reconnect plan for the binding against the active address
 * book's id and the current direction, storing the result in state.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceContactReconnect
import de.teltedex.caldavmail.domain.DavDeviceContactReconnectPlan
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceDirection

internal suspend fun reviewContactReconnectPlanForBook(
    reconnect: DavDeviceContactReconnect,
    binding: DavDeviceBinding,
    activeBook: AddressBook?,
    containers: DavDeviceContainers,
    direction: MutableState<DavDeviceDirection>,
    plan: MutableState<DavDeviceContactReconnectPlan?>,
    permission: suspend (DavDeviceContainers) -> Boolean,
) {
    check(permission(containers)) { "dav_device.permission" }
    // requireNotNull throws IllegalArgumentException when no book is active; this runs after the
    // permission check, so permission is still asked in that case.
    plan.value = reconnect.review(binding.id, requireNotNull(activeBook).id, direction.value)
}
