package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.inboxFolderId
import de.teltedex.caldavmail.domain.sameImapFolderPath

/**
 * Stores the unread count of the account's inbox (its mapped folder, when the account maps one)
 * from a cached snapshot, keyed by account, for the inbox labels of accounts that are not open.
 * A snapshot without that folder leaves the stored count as it is.
 */
internal fun MutableMap<String, Int>.updateInboxUnreadCount(account: AccountDraft, snapshot: MailboxSnapshot?) {
    val inbox = snapshot?.mailboxes?.firstOrNull { sameImapFolderPath(it.id, inboxFolderId(account)) } ?: return
    this[accountKey(account)] = inbox.unreadCount
}
