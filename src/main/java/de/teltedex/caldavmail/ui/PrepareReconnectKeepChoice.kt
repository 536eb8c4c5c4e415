/*
 * The kept original is loaded from the proposal's snapshot and projected with the snapshot's
 * participants and schema version. The resulting remote frames are then sorted into four lists
 * against the snapshot's local frames and its remotePresent flag. The user confirms the proposal
 * through the accept callback. The comparison is published before the selected proposal.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.CalDavResource
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavCalendarPresenceProposal
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepChoice
import de.teltedex.caldavmail.domain.DavDeviceCalendarPresenceAcceptance
import de.teltedex.caldavmail.domain.davCalendarKeptRemoteFrames
import de.teltedex.caldavmail.domain.decodeDavCalendarKeptFrame
import de.teltedex.caldavmail.domain.loadDavCalendarKeptOriginal
import de.teltedex.caldavmail.domain.prepareDavDeviceCalendarProjection

// Prepares the presence proposal for the resource, compares the kept local
// frames with the remote projection and publishes the resulting keep choice.
suspend fun prepareReconnectKeepChoice(
    acceptance: DavDeviceCalendarPresenceAcceptance,
    binding: DavDeviceBinding,
    resourceId: String,
    originals: CalendarOriginalDocuments,
    comparisonDelegate: MutableState<DavDeviceCalendarKeepChoice?>,
    selectedDelegate: MutableState<DavCalendarPresenceProposal?>,
) {
    val proposal = acceptance.prepare(binding.id, binding.generation, resourceId)
    val document = loadDavCalendarKeptOriginal(
        proposal.binding,
        proposal.snapshot,
        originals,
    )
    // The version comes from the snapshot, not from the resource's current state.
    val resource = CalDavResource(resourceId, proposal.snapshot.remoteVersion, document.text)
    val projection = prepareDavDeviceCalendarProjection(
        resource,
        originals,
        document.reference,
        proposal.snapshot.participants,
        proposal.snapshot.schemaVersion,
    )
    // proposal.native supplies the inventory, in place of the default device contents.
    val remoteFrames = davCalendarKeptRemoteFrames(
        proposal.binding,
        proposal.native,
        projection,
    )
    // missingLocal holds the remote frames whose key is absent from localFrames. For example, with
    // local keys {a} and remote keys {a, b} it holds frame b. When remotePresent is false, remote
    // is empty and missingRemote holds both a and b.
    val comparison = DavDeviceCalendarKeepChoice(
        resourceId,
        local = proposal.snapshot.localFrames.values.map(::decodeDavCalendarKeptFrame),
        remote = if (proposal.snapshot.remotePresent) {
            remoteFrames.values.toList()
        } else {
            emptyList()
        },
        missingLocal = remoteFrames
            .filterKeys { it !in proposal.snapshot.localFrames }
            .values
            .toList(),
        missingRemote = if (proposal.snapshot.remotePresent) {
            emptyList()
        } else {
            remoteFrames.values.toList()
        },
        accept = { acceptance.confirm(proposal) },
    )
    // Both states are written only after the projection succeeds.
    comparisonDelegate.value = comparison
    selectedDelegate.value = proposal
}
