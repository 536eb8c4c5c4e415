package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

/** Converts one send outcome into the single durable outbox state transition. */
internal suspend fun sendOutgoingState(
    sender: AccountMessageSender,
    account: AccountDraft,
    claimed: Ref.ObjectRef<OutgoingMail>,
    outbox: MailOutbox,
    id: String
): OutgoingMailState {
    // Only cancellation escapes; every other throwable is mapped to a state.
    val outcome = try {
        sender.submitQueued(account, claimed.element.draft)
        OutgoingMailState.SENT
    } catch (_: MailNotSubmittedException) {
        OutgoingMailState.QUEUED
    } catch (_: PreparedMailUnreadableException) {
        OutgoingMailState.INVALID
    } catch (_: MailDraftRejectedException) {
        // A rejected calendar reply becomes INVALID; other rejected mails go back to DRAFT.
        if (claimed.element.draft.remoteMailboxId == "@calendar") {
            OutgoingMailState.INVALID
        } else {
            OutgoingMailState.DRAFT
        }
    } catch (cancelled: CancellationException) {
        // A cancelled send is marked for review before the cancellation propagates.
        outbox.finish(id, OutgoingMailState.REVIEW)
        throw cancelled
    } catch (_: Throwable) {
        // Any other failure, including Errors, becomes REVIEW rather than QUEUED.
        OutgoingMailState.REVIEW
    }
    // The outcome is stored before the acceptance callback runs, so the outbox already holds SENT
    // if that callback throws.
    outbox.finish(id, outcome)
    // Calendar replies never get the acceptance callback.
    if (outcome == OutgoingMailState.SENT && claimed.element.draft.remoteMailboxId != "@calendar") {
        try {
            outbox.onMailAccepted(account, claimed.element.draft)
        } catch (_: Exception) {
            // A failing acceptance callback does not change the outcome.
        }
    }
    return outcome
}
