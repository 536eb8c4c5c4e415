/*
 * Cancels the pending contact reconnect for one device binding, identified by the binding's id.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceContactReconnect

suspend fun cancelReconnect(
    reconnect: DavDeviceContactReconnect,
    binding: DavDeviceBinding
) {
    reconnect.cancel(binding.id)
}
