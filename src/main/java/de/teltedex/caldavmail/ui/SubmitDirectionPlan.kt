/*
 * Hands a direction plan to the controller, leaves editing mode, then resumes by the returned id
 * and generation and reports the outcome.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionController
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionPlan

internal suspend fun submitDirectionPlan(
    controller: DavDeviceCalendarDirectionController,
    plan: DavDeviceCalendarDirectionPlan,
    editing: MutableState<Boolean>,
    onProblems: (List<String>) -> Unit,
) {
    val binding = controller.request(plan)
    // Cleared before resume suspends; if request throws, editing stays set.
    editing.value = false
    reportDirectionResult(controller.resume(binding.id, binding.generation), onProblems)
}
