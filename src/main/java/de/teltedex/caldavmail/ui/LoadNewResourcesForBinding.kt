/*
 * Public entry that hands a binding and its source reader to the internal loadNewResources,
 * together with the state holders for new remote resources and new native calendar rows.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalDavResource
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarRow
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

@Suppress("LongParameterList")
suspend fun loadNewResourcesForBinding(
    bindings: EncryptedDavDeviceBindings,
    binding: DavDeviceBinding,
    reader: DavDeviceCalendarSourceReader,
    newRemote: MutableState<List<CalDavResource>>,
    newNative: MutableState<List<DavDeviceCalendarRow>>,
) {
    // Arguments go on in the order received, and nothing else happens here.
    loadNewResources(bindings, binding, reader, newRemote, newNative)
}
