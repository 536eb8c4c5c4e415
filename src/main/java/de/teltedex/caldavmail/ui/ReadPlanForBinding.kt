/*
 * Public wrapper that reads the reconnect plan for a binding through readPlan, passing along the
 * state holders for account key, direction and plan.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarReconnectPlan
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

@Suppress("LongParameterList")
suspend fun readPlanForBinding(
    bindings: EncryptedDavDeviceBindings,
    device: String,
    originals: CalendarOriginalDocuments,
    accountKey: MutableState<String?>,
    direction: MutableState<DavDeviceDirection>,
    plan: MutableState<DavDeviceCalendarReconnectPlan?>,
    binding: DavDeviceBinding,
) {
    // The binding becomes readPlan's current argument. Unlike abortUnstartedAndReadPlan, nothing
    // is aborted and the account key is not touched before the read.
    readPlan(bindings, device, originals, accountKey, direction, plan, binding)
}
