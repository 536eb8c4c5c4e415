package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.calendarCancellationTarget
import de.teltedex.caldavmail.domain.defaultMailDraftRepository

import java.util.concurrent.CancellationException

// Loads an IMAP draft for editing. Drafts that target a calendar
// cancellation are handed to the cancellation-draft opener instead of
// the inline composer.
internal suspend fun loadImapDraftForEdit(
    draftAccount: AccountDraft,
    mail: PreviewMail,
    mailboxView: Any?,
    onOpenCancellationDraft: (MailDraft) -> Unit,
    latestMailboxView: State<Any?>,
    latestSelectedMailId: State<String?>,
    account: AccountDraft,
    desktop: Boolean,
    onMobileViewChange: (MobileMailView) -> Unit,
    composeDraft: MutableState<MailDraft?>,
    composeAccount: MutableState<AccountDraft?>,
    composeSenderChoice: MutableState<Boolean>,
    swipeStatus: MutableState<String>,
) {
    try {
        // Loading suspends, so the user may switch folder or mail before it returns. The check
        // below compares the mailbox view by identity, so any replaced view object counts as a
        // move.
        val draft = defaultMailDraftRepository()
            .load(draftAccount, mail.mailboxId.orEmpty(), mail.id, mail.uidValidity)
        // User already moved on (new folder or new mail selected)?
        // Drop the loaded message rather than stomping
        // the current view with stale state.
        if (latestMailboxView.value !== mailboxView ||
            latestSelectedMailId.value != mail.id
        ) {
            return
        }
        // A draft that targets a calendar cancellation opens as a
        // cancellation draft; stop here so openInlineCompose does not
        // also run.
        if (draft.calendarCancellationTarget() != null) {
            onOpenCancellationDraft(draft)
            return
        }
        openInlineCompose(
            account,
            desktop,
            onMobileViewChange,
            composeDraft,
            composeAccount,
            composeSenderChoice,
            draft,
            true,
        )
    } catch (error: CancellationException) {
        // Rethrow cancellation so it is not reported as an error.
        throw error
    } catch (error: Exception) {
        // Any other failure becomes the status text, and no composer opens.
        swipeStatus.value = error.safeUiError()
    }
}
