package de.teltedex.caldavmail.domain

/**
 * Carries older messages of the same folder (compared by normalized IMAP path) over from
 * [previous] into this snapshot, as long as the UID validity is unchanged.
 */
fun MailboxSnapshot.withLoadedHistory(previous: MailboxSnapshot, mailboxId: String): MailboxSnapshot {
    // Zero means unknown, and UIDs from another validity epoch name different messages, so there
    // is no merge.
    val epochUnchanged = uidValidity > 0L && previous.uidValidity == uidValidity
    if (!epochUnchanged) return this
    // Without a positive numeric UID here for this folder, there is nothing to anchor older
    // messages to.
    val boundary = oldestUidIn(mailboxId) ?: return this
    val previousUids = previous.messages
        .asSequence()
        .filter { sameImapFolderPath(it.mailboxId, mailboxId) }
        .mapNotNull { it.id.toLongOrNull() }
        .toList()
    // Merge only when the previous snapshot reaches up to the current oldest UID.
    if (previousUids.none { it >= boundary }) return this
    return appendOlderPage(
        mailboxId = mailboxId,
        beforeUid = boundary,
        page = OlderMailboxPage(
            uidValidity = uidValidity,
            messages = previous.messages,
            reachedStart = true,
        ),
    )
}

fun MailboxSnapshot.oldestUidIn(mailboxId: String): Long? =
    messages
        .asSequence()
        .filter { sameImapFolderPath(it.mailboxId, mailboxId) }
        .mapNotNull { it.id.toLongOrNull() }
        .filter { it > 0L }
        .minOrNull()

fun MailboxSnapshot.appendOlderPage(
    mailboxId: String,
    beforeUid: Long,
    page: OlderMailboxPage,
): MailboxSnapshot {
    if (uidValidity <= 0L || page.uidValidity != uidValidity) return this
    // Non-numeric ids become 0 and drop out; with beforeUid 100, only UIDs 1 to 99 pass.
    val appended = page.messages.filter { message ->
        sameImapFolderPath(message.mailboxId, mailboxId) &&
            (message.id.toLongOrNull() ?: 0L) in 1 until beforeUid
    }
    // Current entries come first, so distinctBy keeps them over the older copies.
    return copy(messages = (messages + appended).distinctBy { it.mailboxId to it.id })
}
