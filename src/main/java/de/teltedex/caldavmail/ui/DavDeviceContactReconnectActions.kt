/*
 * Resumes a binding's contact reconnect, then synchronizes its contacts, both keyed by binding id.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceContactController
import de.teltedex.caldavmail.domain.DavDeviceContactReconnect

suspend fun reconnectAndSynchronize(
    reconnect: DavDeviceContactReconnect,
    binding: DavDeviceBinding,
    controller: DavDeviceContactController
) {
    reconnect.resume(binding.id)
    // Runs only after resume returns, so a throwing resume skips synchronization.
    controller.synchronize(binding.id)
}
