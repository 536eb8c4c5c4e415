package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailDraft

/** Hands the draft and its sender account to the cancellation confirmation while the draft id is resolved. */
internal suspend fun confirmDraftCancellation(
    confirmCancellation: suspend (MailDraft, AccountDraft) -> Unit,
    draft: MailDraft,
    activeAccount: AccountDraft
) {
    // Suspends until the confirmation callback returns, so the caller resumes only after it
    // finishes.
    confirmCancellation(draft, activeAccount)
}
