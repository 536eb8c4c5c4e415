/*
 * Saves a message's loaded content to the offline cache only when no entry exists for the same
 * account, mailbox, uid and snapshot uidValidity.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.LoadedMessageContent
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.OfflineCache

suspend fun prefetchMessage(
    cache: OfflineCache,
    account: AccountDraft,
    mailboxId: String,
    uid: String,
    snapshot: MailboxSnapshot,
    content: LoadedMessageContent,
) {
    // A cached entry is left untouched, so repeated prefetches don't overwrite it.
    if (cache.loadMessage(account, mailboxId, uid, snapshot.uidValidity) == null) {
        cache.saveMessage(account, mailboxId, uid, content, snapshot.uidValidity)
    }
}
