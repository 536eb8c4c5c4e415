/*
 * Runs a device calendar activation for the selected choice, clearing the pending choice first and
 * setting a failure key only when seeding is blocked.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivation
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivationChoice
import de.teltedex.caldavmail.domain.DavDeviceCalendarSeedResult

internal suspend fun activateDavDeviceCalendar(
    activation: DavDeviceCalendarActivation,
    selected: DavDeviceCalendarActivationChoice,
    owner: String,
    unknown: Boolean,
    choiceState: MutableState<DavDeviceCalendarActivationChoice?>,
    failureState: MutableState<String?>,
) {
    // The choice is cleared before the suspending call, so it is dropped whatever the activation
    // returns.
    choiceState.value = null
    // Only a Blocked result writes failureState, and any earlier failure value is left as it was
    // for every other result.
    when (activation.activate(selected, owner, unknown)) {
        is DavDeviceCalendarSeedResult.Blocked -> failureState.value = "dav_device.pending"
        else -> Unit
    }
}
