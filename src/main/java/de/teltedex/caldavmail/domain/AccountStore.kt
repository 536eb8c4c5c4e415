/*
 * Declares suspending storage for account drafts: loading, listing, saving, selecting, removing
 * and keyed updates.
 */
package de.teltedex.caldavmail.domain

interface AccountStore {
    suspend fun load(): AccountDraft?
    suspend fun list(): List<AccountDraft>
    suspend fun save(account: AccountDraft)
    suspend fun select(emailAddress: String)
    suspend fun remove(emailAddress: String, keepCalendar: Boolean = false)
    suspend fun update(accountKey: String, transform: (AccountDraft) -> AccountDraft): AccountDraft?
    suspend fun applyVaultAccounts(expected: List<AccountDraft>, updated: List<AccountDraft>): Boolean {
        // Nothing is written when the stored list no longer equals expected; otherwise only
        // accounts not already in expected are saved.
        if (list() != expected) return false
        updated.filterNot(expected::contains).forEach { save(it) }
        return true
    }
    suspend fun updateMailboxOverrides(request: MailFolderRequest): AccountDraft?
}
