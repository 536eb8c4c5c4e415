/*
 * Suspending callback that confirms the given keep choice, then resets the shared
 * selected-proposal and comparison states to null.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DavCalendarPresenceProposal
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepChoice

private class ConfirmKeepChoiceAction(
    private val choice: DavDeviceCalendarKeepChoice,
    private val selected: MutableState<DavCalendarPresenceProposal?>,
    private val comparison: MutableState<DavDeviceCalendarKeepChoice?>
) : suspend () -> Unit {
    override suspend fun invoke() {
        choice.confirm()
        // Runs only after confirm returns; if it throws, both states keep their values.
        selected.value = null
        comparison.value = null
    }
}
