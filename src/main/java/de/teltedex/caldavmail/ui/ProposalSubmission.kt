/*
 * Submits a proposed start and end for an invitation: it reuses or prepares a reply draft, queues
 * it in the outbox and starts delivery in the background, updating the shared Compose state flags
 * as it goes.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarInvitationDetails
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.defaultMailOutbox
import de.teltedex.caldavmail.domain.defaultMessageSender

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun submitProposal(
    proposalSender: AccountMessageSender?,
    account: AccountDraft,
    invitation: CalendarInvitationDetails,
    occurrence: CalendarEvent,
    start: Long,
    end: Long,
    i18n: MorgaI18n,
    deliveryJobs: CoroutineScope,
    proposalDraft: MutableState<MailDraft?>,
    proposalSubmitted: MutableState<Boolean>,
    proposalFeedback: MutableState<String?>,
    picking: MutableState<Boolean>,
    sending: MutableState<Boolean>
) {
    try {
        val sender = proposalSender ?: defaultMessageSender()
        // A draft already held in proposalDraft is reused, so a retry sends the same draft; a
        // newly prepared one is stored before it is queued.
        val ready = proposalDraft.value ?: sender.prepareInvitationProposal(
            account,
            invitation,
            occurrence,
            start,
            end,
            ""
        ).also { proposalDraft.value = it }
        val outbox = defaultMailOutbox()
        outbox.enqueuePreparedCalendarReplyOnce(ready)
        proposalSubmitted.value = true
        proposalFeedback.value = i18n.text("invitation.preview_proposal_queued")
        // Delivery is launched in deliveryJobs without waiting, so this returns once the reply is
        // queued; delivery errors are logged by deliverProposal.
        deliveryJobs.launch {
            deliverProposal(outbox, ready, account, sender)
        }
        picking.value = false
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        // Other failures leave proposalSubmitted and picking unchanged.
        proposalFeedback.value = i18n.text("invitation.preview_proposal_failed")
    } finally {
        sending.value = false
    }
}
