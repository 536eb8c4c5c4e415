/*
 * Cancels a pending calendar keep request for a device binding, then clears the UI state that held
 * it.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeptRequest
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeptRequests
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

internal suspend fun cancelDavDeviceCalendarKeptRequest(
    bindings: EncryptedDavDeviceBindings,
    device: String,
    originals: CalendarOriginalDocuments,
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    state: MutableState<DavDeviceCalendarKeptRequest?>
) {
    val requests = DavDeviceCalendarKeptRequests(bindings, device, originals)
    // checkNotNull throws if the binding id is no longer stored, so cancel never runs and the
    // state keeps its request.
    requests.cancel(checkNotNull(bindings.get(binding.id)), request.id)
    state.value = null
}
