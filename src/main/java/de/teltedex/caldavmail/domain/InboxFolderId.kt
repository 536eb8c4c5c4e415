package de.teltedex.caldavmail.domain

/**
 * The account's inbox path: its INBOX override when one is set, otherwise IMAP's INBOX.
 */
fun inboxFolderId(account: AccountDraft): String =
    account.mailboxOverrides[MailboxRole.INBOX]?.takeIf(String::isNotBlank) ?: "INBOX"
