package de.teltedex.caldavmail.domain

/**
 * Mail access scoped by account id; every call suspends.
 */
interface MailRepository {
    /** Mailbox list of the account, with unread counts. */
    suspend fun listMailboxes(accountId: String): List<Mailbox>

    /** Message summaries of one mailbox. */
    suspend fun listMessages(accountId: String, mailboxId: String): List<MailMessageSummary>

    suspend fun synchronize(accountId: String)
}
