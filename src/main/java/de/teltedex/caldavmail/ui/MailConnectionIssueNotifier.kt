/*
 * Declares the notifier for connection problems and new mail: plain titled alerts, per-account
 * new-mail alerts with their messages and language, workspace selection, and clearing.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailMessageSummary
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.MorgaLanguage

interface MailConnectionIssueNotifier {
    fun show(title: String, message: String)
    fun showNewMail(
        account: AccountDraft,
        snapshot: MailboxSnapshot,
        messages: List<MailMessageSummary>,
        language: MorgaLanguage,
    )
    /**
     * The default body does nothing, so implementations need not override it.
     */
    fun updateNewMailNotificationAccounts(enabledAccountKeys: Set<String>?) = Unit
    fun setMailWorkspaceSelected(selected: Boolean)
    fun clear()
}
