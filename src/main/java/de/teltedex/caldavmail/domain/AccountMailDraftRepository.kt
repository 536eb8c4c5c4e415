/*
 * Declares draft storage for one account, with drafts loaded by mailbox, UID and UIDVALIDITY.
 */
package de.teltedex.caldavmail.domain

/** Stores message drafts of an account. */
interface AccountMailDraftRepository {
    suspend fun save(account: AccountDraft, draft: MailDraft): MailDraft
    /**
     * Unlike save, returns a String rather than a MailDraft.
     */
    suspend fun prepare(account: AccountDraft, draft: MailDraft): String
    /**
     * Both load and loadAsNew take the same message coordinates.
     */
    suspend fun load(
        account: AccountDraft,
        mailboxId: String,
        uid: String,
        uidValidity: Long,
    ): MailDraft
    suspend fun loadAsNew(
        account: AccountDraft,
        mailboxId: String,
        uid: String,
        uidValidity: Long,
    ): MailDraft
    /**
     * Takes a message already encoded as MIME text, not a MailDraft.
     */
    suspend fun appendSent(account: AccountDraft, encodedMime: String)
    suspend fun remove(account: AccountDraft, draft: MailDraft)
    suspend fun discard(account: AccountDraft, draft: MailDraft)
}
