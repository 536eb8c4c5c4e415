/*
 * Keeps the account list as one encoded text value under "accounts" in SecureTextStorage, and
 * reads a legacy single-account value under "account" when the list is missing. The active mail
 * account's key is kept separately under "active-account". Every mutation holds one shared mutex
 * while it reads the list, changes it and writes it back, and it deletes the legacy key once a
 * list is written. Widget refreshes run after the lock is released, and vault sync requests are
 * emitted on each path that writes.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedAccountStore(private val storage: SecureTextStorage) : AccountStore {
    /**
     * Reads without the mutex, so a call made during a mutation may see the list from before or
     * after that write.
     */
    override suspend fun list(): List<AccountDraft> {
        val storedAccounts = storage.read("accounts")
        if (storedAccounts != null) return StorageCodec.decodeAccounts(storedAccounts)
        val legacyAccount = storage.read("account") ?: return emptyList()
        return listOf(StorageCodec.decodeAccount(legacyAccount))
    }

    override suspend fun load(): AccountDraft? {
        val accounts = list()
        val activeKey = storage.read("active-account")
        // Falls back to the first mail-capable account when the stored key is missing or names an
        // account without mail.
        return accounts.firstOrNull { it.supportsMail() && it.accountKey().equals(activeKey, ignoreCase = true) }
            ?: accounts.firstOrNull { it.supportsMail() }
    }

    override suspend fun save(account: AccountDraft) {
        mutationMutex.withLock {
            val existing = list()
            val toSave = account.copy(splitLinkedCalendarOnSave = false)
            // The flag is cleared on the copy that is stored, so it applies to this save only and
            // is never persisted.
            val (saved, calendarOnly) = if (account.splitLinkedCalendarOnSave) {
                splitDiscoveredCalendarAccount(toSave, existing)
            } else {
                toSave to null
            }
            // Removes any entry with the same key, ignoring case, before appending, so saving
            // "A@x" replaces "a@x".
            val updated = existing
                .filterNot { it.accountKey().equals(saved.accountKey(), ignoreCase = true) }
                .plus(listOfNotNull(saved, calendarOnly))
            storage.write("accounts", StorageCodec.encodeAccounts(updated))
            // Uses the caller's account rather than the stored result to decide whether it becomes
            // active.
            if (account.supportsMail()) storage.write("active-account", account.accountKey())
            storage.delete("account")
        }
        refreshUnreadMailWidget()
        vaultSyncRequests.tryEmit(Unit)
    }

    override suspend fun update(
        accountKey: String,
        transform: (AccountDraft) -> AccountDraft,
    ): AccountDraft? {
        var refreshWidget = false
        val updated = mutationMutex.withLock {
            val accounts = list()
            val index = accounts.indexOfFirst { it.accountKey().equals(accountKey, ignoreCase = true) }
            // withLock is inline, so this return leaves update directly and still releases the
            // lock.
            if (index < 0) return null

            val previousAccount = accounts[index]
            val transformed = transform(previousAccount)
            // Throws IllegalArgumentException if the transform changes the account key.
            require(transformed.accountKey().equals(previousAccount.accountKey(), ignoreCase = true))

            val toSave = transformed.copy(splitLinkedCalendarOnSave = false)
            val (rowToStore, calendarSiblingDraft) = if (transformed.splitLinkedCalendarOnSave) {
                splitDiscoveredCalendarAccount(toSave, accounts)
            } else {
                toSave to null
            }
            // Returns null, with no write, when the transform changed nothing and no sibling was
            // produced.
            if (rowToStore == previousAccount && calendarSiblingDraft == null) return null

            val toPersist = accounts.toMutableList()
            toPersist[index] = rowToStore
            calendarSiblingDraft?.let(toPersist::add)
            storage.write("accounts", StorageCodec.encodeAccounts(toPersist))
            storage.delete("account")
            // Refreshes the widget only when its inclusion or the mailbox overrides differ, and
            // only after the lock is released.
            refreshWidget =
                previousAccount.countsInUnreadMailWidget() != rowToStore.countsInUnreadMailWidget() ||
                    previousAccount.mailboxOverrides != rowToStore.mailboxOverrides
            vaultSyncRequests.tryEmit(Unit)
            rowToStore
        }
        if (refreshWidget) refreshUnreadMailWidget()
        return updated
    }

    override suspend fun updateMailboxOverrides(request: MailFolderRequest): AccountDraft? {
        val result = mutationMutex.withLock {
            val accounts = list()
            val index = accounts.indexOfFirst { it.accountKey().equals(request.accountKey, ignoreCase = true) }
            if (index < 0) return null

            val account = accounts[index]
            // Overrides whose path remaps to null are dropped, so removing a folder also removes
            // every role pointing to it.
            val updatedOverrides = account.mailboxOverrides
                .mapNotNull { (role, path) ->
                    request.remapFolderPath(path)?.let { role to it }
                }
                .toMap()

            if (updatedOverrides == account.mailboxOverrides) return null

            val updated = account.copy(mailboxOverrides = updatedOverrides)
            val updatedAccounts = accounts.toMutableList()
            updatedAccounts[index] = updated
            storage.write("accounts", StorageCodec.encodeAccounts(updatedAccounts))
            vaultSyncRequests.tryEmit(Unit)
            updated
        }
        refreshUnreadMailWidget()
        return result
    }

    /**
     * The emailAddress is written exactly as given, and the check ignores case.
     */
    override suspend fun select(emailAddress: String) {
        mutationMutex.withLock {
            require(
                list().any { it.supportsMail() && it.accountKey().equals(emailAddress, ignoreCase = true) },
            ) { "Das ausgewählte Konto wurde nicht gefunden." }
            storage.write("active-account", emailAddress)
        }
    }

    override suspend fun applyVaultAccounts(
        expected: List<AccountDraft>,
        updated: List<AccountDraft>,
    ): Boolean {
        mutationMutex.withLock {
            // Compare-and-set: returns false with no write if the stored list changed since the
            // caller read it.
            if (list() != expected) return false
            if (expected != updated) {
                storage.write("accounts", StorageCodec.encodeAccounts(updated))
                storage.delete("account")
            }
        }
        if (expected != updated) refreshUnreadMailWidget()
        return true
    }

    override suspend fun remove(emailAddress: String, keepCalendar: Boolean) {
        mutationMutex.withLock {
            // Credentials are removed before the account list is rewritten.
            MicrosoftMailCredentialStore(storage).remove(emailAddress)
            GoogleMailCredentialStore(storage).remove(emailAddress)
            val existing = list()
            val filtered = existing.mapNotNull { account ->
                when {
                    !account.accountKey().equals(emailAddress, ignoreCase = true) -> account
                    // With keepCalendar, a mail account that has a calendar URL is turned into a
                    // calendar-only entry instead of being dropped.
                    keepCalendar && account.supportsMail() && account.calendarUrl.isNotBlank() -> account.asCalendarAccount()
                    else -> null
                }
            }
            storage.write("accounts", StorageCodec.encodeAccounts(filtered))

            val activeKey = storage.read("active-account")
            // If the removed account was active, the first remaining mail account becomes active,
            // or the key is deleted when none is left.
            if (activeKey.equals(emailAddress, ignoreCase = true)) {
                val next = filtered.firstOrNull { it.supportsMail() }
                if (next == null) storage.delete("active-account")
                else storage.write("active-account", next.accountKey())
            }
        }
        refreshUnreadMailWidget()
    }

    private companion object {
        /**
         * Held in the companion object, so every instance shares this lock, even instances over
         * different storage.
         */
        val mutationMutex = Mutex()
    }
}
