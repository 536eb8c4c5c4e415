package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMailboxReader
import de.teltedex.caldavmail.domain.MailRefreshKind
import de.teltedex.caldavmail.domain.MailboxSnapshot

/**
 * Loads the mailbox work for one polling request: a full load for
 * [MailRefreshKind.FULL], otherwise only the inbox.
 */
internal suspend fun loadMailboxSnapshot(
    request: MailRefreshKind,
    reader: AccountMailboxReader,
    pollingAccount: AccountDraft,
    existingSnapshot: MailboxSnapshot,
): MailboxSnapshot =
    if (request == MailRefreshKind.FULL) {
        // Both branches pass the same limit of 50 and the existing snapshot, so only the scope of
        // the load differs.
        reader.load(pollingAccount, 50, cached = existingSnapshot)
    } else {
        reader.loadInbox(pollingAccount, 50, existingSnapshot)
    }
