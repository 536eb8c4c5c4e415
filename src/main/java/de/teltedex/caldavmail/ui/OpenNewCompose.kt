package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.accountKey

/**
 * Opens [draft] in the workspace's composer for [account], or returns false when the account is
 * no longer among [accounts]. A new mail (automaticSignatureTemplate: no account and no MIME yet)
 * starts with the account's signature; a recovered or stored draft opens as it is. The phone
 * shows the composer in place of the list (openInlineCompose). [i18n], [messageSender] and
 * [onImmediateSync] are taken in the callers' form; the inline composer sends and syncs itself.
 */
@Suppress("UNUSED_PARAMETER")
internal fun openNewCompose(
    accounts: List<AccountDraft>,
    i18n: MorgaI18n,
    onMobileViewChange: (MobileMailView) -> Unit,
    messageSender: AccountMessageSender,
    onImmediateSync: () -> Unit,
    composeDraft: MutableState<MailDraft?>,
    composeAccount: MutableState<AccountDraft?>,
    composeSenderChoice: MutableState<Boolean>,
    draft: MailDraft,
    account: AccountDraft,
    senderChoice: Boolean,
): Boolean {
    if (accounts.none { accountKey(it) == accountKey(account) }) return false
    val opened = draft.automaticSignatureTemplate()?.let { template ->
        val body = composeBodyWithAccount(template, null, account)
        template.copy(accountKey = accountKey(account), body = body.text, bodyHtml = body.html)
    } ?: draft
    openInlineCompose(account, false, onMobileViewChange, composeDraft, composeAccount, composeSenderChoice, opened, senderChoice)
    return true
}
