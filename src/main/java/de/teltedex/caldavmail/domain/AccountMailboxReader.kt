package de.teltedex.caldavmail.domain

/** Reads IMAP folders and a bounded message preview. */
interface AccountMailboxReader {
    /**
     * Defaults to 50 messages and no cached snapshot. loadOlder and searchAccount throw
     * IllegalStateException unless overridden, loadByUid returns null, and listFolders loads with
     * a limit of 1.
     */
    suspend fun load(
        account: AccountDraft,
        messageLimit: Int = 50,
        mailboxId: String? = null,
        cached: MailboxSnapshot? = null,
    ): MailboxSnapshot

    /**
     * Leaves mailboxId null, so it follows the default folder choice of load unless overridden.
     */
    suspend fun loadInbox(
        account: AccountDraft,
        messageLimit: Int,
        cached: MailboxSnapshot?,
    ): MailboxSnapshot = load(account, messageLimit, cached = cached)

    /** Lightweight folder-only read. */
    suspend fun listFolders(account: AccountDraft): List<Mailbox> =
        load(account, messageLimit = 1).mailboxes

    /** Loads one bounded page of messages older than [beforeUid]. */
    suspend fun loadOlder(
        account: AccountDraft,
        mailboxId: String,
        uidValidity: Long,
        beforeUid: Long,
        limit: Int,
        sent: Boolean,
    ): OlderMailboxPage = error("Older message paging is unavailable.")

    /** Reloads one summary by its IMAP UID. */
    suspend fun loadByUid(
        account: AccountDraft,
        mailboxId: String,
        uid: Long,
        uidValidity: Long,
    ): MailMessageSummary? = null

    /** Runs one page of an account-wide search. */
    suspend fun searchAccount(
        account: AccountDraft,
        query: String,
        cursor: AccountMailSearchCursor? = null,
    ): AccountMailSearchPage = error("Account-wide search is unavailable.")
}
