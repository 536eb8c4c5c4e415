/*
 * Passes a presence proposal to the acceptance object and returns the binding that confirmation
 * produces, changing no UI state itself.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavCalendarPresenceProposal
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarPresenceAcceptance

private suspend fun reconnectConfirmPresence(
    acceptance: DavDeviceCalendarPresenceAcceptance,
    proposal: DavCalendarPresenceProposal,
): DavDeviceBinding = acceptance.confirm(proposal)
