/*
 * Builds a fresh retention helper from the same four collaborators used to prepare the proposal
 * and commits it. The caller receives the resulting binding.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavCalendarUnmappedRetentionProposal
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.DavDeviceCalendarUnmappedRetention
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

// Retains the unmapped device calendar object described by the proposal.
suspend fun retainUnmappedProposal(
    bindings: EncryptedDavDeviceBindings,
    device: String,
    source: DavDeviceCalendarSourceReader,
    originals: CalendarOriginalDocuments,
    proposal: DavCalendarUnmappedRetentionProposal,
): DavDeviceBinding {
    // The proposal must come from a prepare call made with the same bindings, device, source and
    // originals.
    return DavDeviceCalendarUnmappedRetention(bindings, device, source, originals)
        .retain(proposal)
}
