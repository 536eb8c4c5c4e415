/*
 * Confirms a pending calendar keep request by building a keep confirmation from the encrypted
 * bindings, device, calendar source reader and originals, then passing it the binding and request
 * ids.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepConfirmation
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeptRequest
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

internal suspend fun confirmDavDeviceCalendarKeep(
    bindings: EncryptedDavDeviceBindings,
    device: String,
    source: DavDeviceCalendarSourceReader,
    originals: CalendarOriginalDocuments,
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest
) {
    val confirmation = DavDeviceCalendarKeepConfirmation(
        bindings,
        device,
        source,
        originals
    )
    // Only the two ids go in; the binding and request objects supply nothing else, and no UI state
    // changes here.
    confirmation.confirm(binding.id, request.id)
}
