/*
 * Turns an account-wide search hit back into a freshly loaded summary, returning null whenever the
 * hit fails a consistency check.
 */
package de.teltedex.caldavmail.domain

/**
 * Example: id "0042" parses to 42, but "42" differs from "0042", so the hit yields null.
 */
internal suspend fun resolveAccountMailSearchHit(
    hit: AccountMailSearchHit,
    account: AccountDraft,
    reader: AccountMailboxReader,
): MailMessageSummary? {
    // IMAP UIDs are non-zero unsigned 32-bit values in canonical decimal form.
    val uid = hit.message.id.toLongOrNull()
        ?.takeIf { it in 1L until 4294967296L && it.toString() == hit.message.id }
        ?: return null
    // The hit's folder must be selectable, its UIDVALIDITY positive, and its message in the same
    // folder.
    if (hit.accountKey != accountKey(account) ||
        !hit.mailbox.selectable ||
        hit.uidValidity <= 0 ||
        !sameImapFolderPath(hit.mailbox.id, hit.message.mailboxId)
    ) return null
    // The reloaded summary must keep the hit's id and folder.
    return reader.loadByUid(account, hit.mailbox.id, uid, hit.uidValidity)
        ?.takeIf { it.id == hit.message.id && sameImapFolderPath(it.mailboxId, hit.mailbox.id) }
}
