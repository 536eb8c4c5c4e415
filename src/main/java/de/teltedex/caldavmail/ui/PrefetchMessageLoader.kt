package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.LoadedMessageContent
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.OfflineCache

/**
 * Stores one prefetched message body under the snapshot's UIDVALIDITY, so opening it later needs
 * no server round trip.
 */
internal suspend fun prefetchMessageLoader(
    offlineCache: OfflineCache,
    account: AccountDraft,
    mailboxId: String,
    uid: String,
    snapshot: MailboxSnapshot,
    message: LoadedMessageContent,
) = offlineCache.saveMessage(account, mailboxId, uid, message, snapshot.uidValidity)
