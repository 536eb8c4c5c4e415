/*
 * Applies an accepted calendar presence proposal for a device binding. It recreates the calendar
 * on the server when the snapshot says it is gone, and otherwise updates the calendar that is
 * still there. Both paths confirm the acceptance first and use the kept id and generation to
 * prepare and stage an operation. Each then runs only the last staged operation and finishes it
 * through the kept-native step when the outcome allows. Any other outcome writes a pending key
 * into the failure state, and both paths clear the selected proposal and the comparison.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavCalendarPresenceProposal
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepChoice
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeptNative
import de.teltedex.caldavmail.domain.DavDeviceCalendarPresenceAcceptance
import de.teltedex.caldavmail.domain.DavDeviceCalendarPush
import de.teltedex.caldavmail.domain.DavDeviceCalendarPushResult
import de.teltedex.caldavmail.domain.DavDeviceCalendarReconnectUpdate
import de.teltedex.caldavmail.domain.DavDeviceCalendarRecreate
import de.teltedex.caldavmail.domain.DavDeviceCalendarRecreateReview
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.DavDeviceOperationState
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

private suspend fun reconnectPresence(
    acceptance: DavDeviceCalendarPresenceAcceptance,
    proposal: DavCalendarPresenceProposal,
    bindings: EncryptedDavDeviceBindings,
    device: String,
    source: DavDeviceCalendarSourceReader,
    originals: CalendarOriginalDocuments,
    failure: MutableState<String?>,
    selected: MutableState<DavCalendarPresenceProposal?>,
    comparison: MutableState<DavDeviceCalendarKeepChoice?>,
) {
    // Confirming must come first: both paths pass the kept calendar's id and generation to
    // prepare.
    val kept = acceptance.confirm(proposal)
    if (!proposal.snapshot.remotePresent) {
        // The remote calendar is gone: recreate it on the server.
        val service = DavDeviceCalendarRecreate(bindings, device, source, originals)
        val review = DavDeviceCalendarRecreateReview(bindings, device, source, originals)
        val draft = review.prepare(
            kept.id,
            kept.generation,
            proposal.snapshot.resourceId,
        )
        val staged = service.stage(draft)
        // Only the last staged operation is run, and last throws if staging produced no
        // operations.
        val op = staged.operations.last()
        val result = service.runServer(staged.id, op.id)
        // single throws unless exactly one returned operation has the id of the one that was run.
        val single = result.operations.single { it.id == op.id }
        // Only a CONFIRMED recreation is acknowledged; every other state is reported as pending.
        if (single.state == DavDeviceOperationState.CONFIRMED) {
            DavDeviceCalendarKeptNative(bindings, device, source, originals)
                .acknowledgeRecreation(staged.id, op.id)
        } else {
            failure.value = "dav_device.pending"
        }
        selected.value = null
        comparison.value = null
        return
    }
    val update = DavDeviceCalendarReconnectUpdate(bindings, device, source, originals)
    val updateProposal = update.prepare(
        kept.id,
        kept.generation,
        proposal.snapshot.resourceId,
    )
    val staged = update.stage(updateProposal)
    val op = staged.operations.last()
    val push = DavDeviceCalendarPush(bindings, device, source, originals)
    // Only an AwaitingNative push result is confirmed natively; every other result is reported as
    // pending.
    when (push.resumePrepared(staged.id, op.id)) {
        is DavDeviceCalendarPushResult.AwaitingNative ->
            DavDeviceCalendarKeptNative(bindings, device, source, originals).confirm(staged.id, op.id)
        else -> failure.value = "dav_device.pending"
    }
    selected.value = null
    comparison.value = null
}
