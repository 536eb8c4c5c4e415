/*
 * Aborts a binding's unstarted reconnect through the controller, then closes the opened flag and
 * clears the held plan. The state writes run only after the suspending abort returns, so if it
 * throws, both stay unchanged.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionController
import de.teltedex.caldavmail.domain.DavDeviceCalendarReconnectPlan

private suspend fun reconnectAbort(
    controller: DavDeviceCalendarDirectionController,
    binding: DavDeviceBinding,
    opened: MutableState<Boolean>,
    plan: MutableState<DavDeviceCalendarReconnectPlan?>,
) {
    controller.abortUnstarted(binding.id, binding.generation)
    opened.value = false
    plan.value = null
}
