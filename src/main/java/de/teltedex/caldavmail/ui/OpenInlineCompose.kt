package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailDraft

/**
 * Opens [draft] in the workspace's own composer for [account]: the desktop layout shows it beside
 * the list, a phone switches to the compose view. [senderChoice] tells whether the composer may
 * offer another sender account for it.
 */
internal fun openInlineCompose(
    account: AccountDraft,
    desktop: Boolean,
    onMobileViewChange: (MobileMailView) -> Unit,
    composeDraft: MutableState<MailDraft?>,
    composeAccount: MutableState<AccountDraft?>,
    composeSenderChoice: MutableState<Boolean>,
    draft: MailDraft,
    senderChoice: Boolean,
) {
    composeAccount.value = account
    composeSenderChoice.value = senderChoice
    composeDraft.value = draft
    if (!desktop) onMobileViewChange(MobileMailView.COMPOSE)
}
