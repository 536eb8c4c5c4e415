/*
 * Called from the UI layer with two Compose states to fill. The proposal comes first, because its
 * binding and payload drive everything after it: the inventory, the local frames and, when needed,
 * the remote projection. Both states are written only at the end, so a failure in any load leaves
 * them untouched. Retention itself does not happen here; it is deferred to the accept callback.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.CalDavResource
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavCalendarUnmappedRetentionProposal
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepChoice
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.DavDeviceCalendarUnmappedRetention
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import de.teltedex.caldavmail.domain.davCalendarKeptRemoteFrames
import de.teltedex.caldavmail.domain.decodeDavCalendarKeptFrame
import de.teltedex.caldavmail.domain.defaultDavDeviceCalendarContents
import de.teltedex.caldavmail.domain.prepareDavDeviceCalendarProjection

// Prepares the unmapped retention proposal and publishes a keep choice that
// compares the device frames with the remote projection, if an original exists.
suspend fun loadUnmappedKeepChoice(
    bindings: EncryptedDavDeviceBindings,
    device: String,
    source: DavDeviceCalendarSourceReader,
    originals: CalendarOriginalDocuments,
    binding: DavDeviceBinding,
    resourceId: String,
    masterId: String,
    unmappedDelegate: MutableState<DavCalendarUnmappedRetentionProposal?>,
    comparisonDelegate: MutableState<DavDeviceCalendarKeepChoice?>,
) {
    val retention = DavDeviceCalendarUnmappedRetention(
        bindings,
        device,
        source,
        originals,
    )
    // The result carries its own binding, and the code below uses that binding rather than the
    // argument.
    val proposal = retention.prepare(binding.id, binding.generation, resourceId, masterId)
    // The inventory is derived from the proposal's binding, so it matches what retention will
    // later act on.
    val inventory = defaultDavDeviceCalendarContents().inventory(proposal.binding)
    // Only the frame values are decoded; their map keys are dropped.
    val local = proposal.payload.nativeFrames.values
        .map(::decodeDavCalendarKeptFrame)
    // Without a stored original there is no remote side to compare against.
    val remote = proposal.payload.original?.let { reference ->
        val document = originals.load(reference)
        // The resource is built from the proposal's recorded remoteVersion and the stored
        // document's text.
        val resource = CalDavResource(resourceId, proposal.payload.remoteVersion, document.text)
        val projection = prepareDavDeviceCalendarProjection(
            resource,
            originals,
            reference,
            proposal.payload.participants,
        )
        // The projection is reduced to its frame values, in map order.
        davCalendarKeptRemoteFrames(proposal.binding, inventory, projection).values.toList()
    } ?: emptyList()
    // The proposal is set before the comparison, and both are set only after every load above has
    // succeeded.
    unmappedDelegate.value = proposal
    // The accept callback captures this same proposal, so accepting retains exactly what was
    // compared.
    comparisonDelegate.value = DavDeviceCalendarKeepChoice(
        resourceId,
        local = local,
        remote = remote,
        accept = { retainUnmappedProposal(bindings, device, source, originals, proposal) },
    )
}
