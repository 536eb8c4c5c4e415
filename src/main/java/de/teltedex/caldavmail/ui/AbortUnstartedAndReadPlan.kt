/*
 * Cancels a binding's direction change that has not started yet, then rebuilds the reconnect plan
 * from the binding that comes back. The account key is set from the binding before readPlan gets
 * the same state holders, so readPlan already finds it set.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionController
import de.teltedex.caldavmail.domain.DavDeviceCalendarReconnectPlan
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import de.teltedex.caldavmail.domain.calendarConnectionSource

@Suppress("LongParameterList")
internal suspend fun abortUnstartedAndReadPlan(
    directionController: DavDeviceCalendarDirectionController,
    binding: DavDeviceBinding,
    accountKey: MutableState<String?>,
    bindings: EncryptedDavDeviceBindings,
    device: String,
    originals: CalendarOriginalDocuments,
    direction: MutableState<DavDeviceDirection>,
    plan: MutableState<DavDeviceCalendarReconnectPlan?>,
) {
    // Both id and generation are passed. The returned binding, not the argument, becomes
    // readPlan's current value.
    val detached = directionController.abortUnstarted(binding.id, binding.generation)
    // Taken from the binding as passed in, not from the detached one.
    accountKey.value = calendarConnectionSource(binding).accountKey
    readPlan(
        bindings = bindings,
        device = device,
        originals = originals,
        accountKey = accountKey,
        direction = direction,
        plan = plan,
        current = detached,
    )
}
