/*
 * Resumes sending a queued calendar reply, logging any failure as a warning instead of throwing.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailOutbox
import de.teltedex.caldavmail.domain.defaultDiagnosticService
import de.teltedex.caldavmail.domain.resumePreparedCalendarReply

import java.util.concurrent.CancellationException

internal suspend fun deliverProposal(
    outbox: MailOutbox,
    draft: MailDraft,
    account: AccountDraft,
    sender: AccountMessageSender
) {
    try {
        // The draft id minus a leading "calendar-reply:" prefix is passed on; an id without that
        // prefix goes through unchanged.
        resumePreparedCalendarReply(outbox, draft.id.removePrefix("calendar-reply:"), account, sender)
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so the coroutine can stop; other errors log only their class
        // name.
        throw cause
    } catch (cause: Exception) {
        defaultDiagnosticService().warning("invitation.proposal_delivery", cause::class.simpleName.orEmpty())
    }
}
