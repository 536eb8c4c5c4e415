/*
 * Confirms one kept request for a binding by building a DavDeviceCalendarKeepConfirmation from the
 * store, device, source reader and originals, then calling it with the two ids.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepConfirmation
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeptRequest
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

@Suppress("LongParameterList")
suspend fun confirmKeptRequest(
    bindings: EncryptedDavDeviceBindings,
    device: String,
    source: DavDeviceCalendarSourceReader,
    originals: CalendarOriginalDocuments,
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
) {
    // A new confirmation object is built for each call. Only the ids of binding and request go on,
    // and the rest of both objects is unused.
    DavDeviceCalendarKeepConfirmation(bindings, device, source, originals).confirm(binding.id, request.id)
}
