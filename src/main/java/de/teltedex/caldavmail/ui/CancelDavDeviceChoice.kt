/*
 * Dismisses a pending activation choice: the shown choice is cleared first, so the UI drops it
 * even if cancelUnstarted suspends or throws.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivation
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivationChoice

private suspend fun cancelDavDeviceChoice(
    activation: DavDeviceCalendarActivation,
    choice: DavDeviceCalendarActivationChoice,
    choiceState: MutableState<DavDeviceCalendarActivationChoice?>,
) {
    choiceState.value = null
    activation.cancelUnstarted(choice.binding.id, choice.binding.generation)
}
