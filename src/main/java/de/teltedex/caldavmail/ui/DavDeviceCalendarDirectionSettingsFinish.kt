/*
 * Stores the controller's answer to finishing the previous direction change in the shared plan
 * state, using the binding's id and generation and the target direction.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionController
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionPlan
import de.teltedex.caldavmail.domain.DavDeviceDirection

internal class DavDeviceCalendarDirectionSettingsFinish(
    private val controller: DavDeviceCalendarDirectionController,
    private val binding: DavDeviceBinding,
    private val target: MutableState<DavDeviceDirection>,
    private val plan: MutableState<DavDeviceCalendarDirectionPlan?>
) {
    suspend operator fun invoke() {
        // The target is read when invoked, so the latest selection is used.
        plan.value = controller.finishPrevious(binding.id, binding.generation, target.value)
    }
}
