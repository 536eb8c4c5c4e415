/*
 * Carries out an unmapped-retention proposal during reconnect, either by importing it through a
 * staged run or by creating a device calendar. It then clears the pending proposal and comparison
 * state and reloads the new resource lists. Both branches yield a Boolean: false only records a
 * pending failure key, and the clearing and reload happen on either outcome.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.CalDavResource
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavCalendarUnmappedRetentionProposal
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarCreate
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepChoice
import de.teltedex.caldavmail.domain.DavDeviceCalendarReconnectImport
import de.teltedex.caldavmail.domain.DavDeviceCalendarRow
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import de.teltedex.caldavmail.domain.defaultDavDeviceCalendarContents
import de.teltedex.caldavmail.domain.defaultDavDeviceCalendarWriter
import de.teltedex.caldavmail.domain.readDefaultDavCalendarPrincipal

internal suspend fun reconnectImportAndLoad(
    separate: DavCalendarUnmappedRetentionProposal,
    bindings: EncryptedDavDeviceBindings,
    device: String,
    source: DavDeviceCalendarSourceReader,
    originals: CalendarOriginalDocuments,
    failure: MutableState<String?>,
    unmapped: MutableState<DavCalendarUnmappedRetentionProposal?>,
    comparison: MutableState<DavDeviceCalendarKeepChoice?>,
    binding: DavDeviceBinding,
    newRemote: MutableState<List<CalDavResource>>,
    newNative: MutableState<List<DavDeviceCalendarRow>>,
) {
    // A proposal with a remote resource is imported; otherwise a new device calendar is created.
    val done =
        if (separate.payload.resourceId.isNotEmpty()) {
            val importer = DavDeviceCalendarReconnectImport(bindings, device, source, originals)
            // Staging comes first. The run receives the staged id and the id of the last staged
            // operation, so last() throws if staging produced no operations.
            val staged = importer.stage(separate)
            importer.run(
                staged.id,
                staged.operations.last().id,
            )
        } else {
            // Builds a creator with the default contents, writer and principal reader.
            // createReviewed returns the same kind of Boolean outcome as the import branch.
            DavDeviceCalendarCreate(
                bindings,
                device,
                source,
                originals,
                defaultDavDeviceCalendarContents(),
                defaultDavDeviceCalendarWriter(),
                ::readDefaultDavCalendarPrincipal,
            ).createReviewed(separate)
        }
    if (!done) failure.value = "dav_device.pending"
    unmapped.value = null
    comparison.value = null
    // The reload runs after the state is cleared and uses the caller's binding, not anything
    // produced above.
    loadNewResources(bindings, binding, source, newRemote, newNative)
}
