/*
 * Suspending callback that restores the remote presence for one proposal, then clears the same
 * selected-proposal and comparison states that the keep-choice action resets.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DavCalendarPresenceProposal
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepChoice
import de.teltedex.caldavmail.domain.DavDeviceCalendarPresenceAcceptance

private class RestoreRemotePresenceAction(
    private val acceptance: DavDeviceCalendarPresenceAcceptance,
    private val proposal: DavCalendarPresenceProposal,
    private val selected: MutableState<DavCalendarPresenceProposal?>,
    private val comparison: MutableState<DavDeviceCalendarKeepChoice?>
) : suspend () -> Unit {
    override suspend fun invoke() {
        acceptance.restoreRemote(proposal)
        // Cleared only after restoreRemote returns, so a thrown exception leaves both states set.
        selected.value = null
        comparison.value = null
    }
}
