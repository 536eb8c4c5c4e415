/*
 * Acts on a checked reconnect plan. With an unchanged baseline it queues the request and resumes
 * it at once, and otherwise it starts reconciliation. Both paths clear the plan state afterwards.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionController
import de.teltedex.caldavmail.domain.DavDeviceCalendarReconnectController
import de.teltedex.caldavmail.domain.DavDeviceCalendarReconnectPlan

@Suppress("LongParameterList")
internal suspend fun requestAndResumeReconnect(
    checked: DavDeviceCalendarReconnectPlan,
    controller: DavDeviceCalendarReconnectController,
    directionController: DavDeviceCalendarDirectionController,
    opened: MutableState<Boolean>,
    failure: MutableState<String?>,
    plan: MutableState<DavDeviceCalendarReconnectPlan?>,
) {
    if (checked.comparison.unchangedBaseline) {
        val queued = controller.request(checked)
        // Resumes by the queued entry's id and generation, not by the checked plan.
        val result = directionController.resume(queued.id, queued.generation)
        // A complete result sets opened to false. Otherwise failure gets the pending value and
        // opened keeps its value.
        if (result.complete) {
            opened.value = false
        } else {
            failure.value = "dav_device.pending"
        }
        plan.value = null
        return
    }
    // Nothing is queued or resumed on this path, and opened and failure stay as they were.
    controller.beginReconciliation(checked)
    plan.value = null
}
