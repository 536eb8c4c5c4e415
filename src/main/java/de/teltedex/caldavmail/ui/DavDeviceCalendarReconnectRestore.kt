/*
 * Builds a pending-import restore proposal for one device binding and operation, then publishes it
 * alongside a keep-choice comparison. The comparison pairs the proposal's local data with remote
 * frames taken from the operation's write projection and the binding's calendar inventory.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavCalendarPendingImportRestoreProposal
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceOperation
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepChoice
import de.teltedex.caldavmail.domain.DavDeviceCalendarPendingImportRestore
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import de.teltedex.caldavmail.domain.defaultDavDeviceCalendarContents
import de.teltedex.caldavmail.domain.davCalendarKeptRemoteFrames
import de.teltedex.caldavmail.domain.loadDavDeviceCalendarWriteProjection

internal suspend fun restoreDavDeviceCalendarReconnect(
    bindings: EncryptedDavDeviceBindings,
    device: String,
    originals: CalendarOriginalDocuments,
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    restoreDelegate: MutableState<DavCalendarPendingImportRestoreProposal?>,
    comparisonDelegate: MutableState<DavDeviceCalendarKeepChoice?>,
) {
    val restore = DavDeviceCalendarPendingImportRestore(bindings, device, originals)
    // Everything after this step reads the operation and binding from the returned proposal, not
    // from the op and binding parameters.
    val proposal = restore.prepare(binding.id, op.id)
    val projection = loadDavDeviceCalendarWriteProjection(proposal.operation, originals)
    val contents = defaultDavDeviceCalendarContents()
    val inventory = contents.inventory(proposal.binding)
    // Both states are assigned only after every load has returned, so an exception in an earlier
    // step leaves both states untouched.
    restoreDelegate.value = proposal
    // The remote side uses the values of the kept-frames map, in that map's iteration order.
    comparisonDelegate.value = DavDeviceCalendarKeepChoice(
        resourceId = projection.resourceId,
        local = proposal.local,
        remote = davCalendarKeptRemoteFrames(
            proposal.binding,
            inventory,
            projection,
        ).values.toList(),
        // The comparison itself must not restore; that is left to the separate restore action.
        accept = { error("The saved-source restore requires its explicit action") },
    )
}
