/*
 * Writes a freshly read mailbox snapshot for an account to the offline cache, and only afterwards
 * touches shared Compose state. If the account supports mail and still matches the active account,
 * the snapshot is published as live data and prefetching starts. Any exception from these steps
 * becomes a localized storage error.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.OfflineCache
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.supportsMail

private class CacheMailboxAndPrefetch(
    private val offlineCache: OfflineCache,
    private val account: AccountDraft,
    private val snapshot: MailboxSnapshot,
    private val prefetchMailbox: (AccountDraft, MailboxSnapshot, String?) -> Unit,
    private val rootI18n: MorgaI18n,
    private val activeAccount: MutableState<AccountDraft?>,
    private val mailboxSnapshot: MutableState<MailboxSnapshot?>,
    private val mailboxFromCache: MutableState<Boolean>,
    private val storageStatus: MutableState<String?>,
) {
    suspend operator fun invoke() {
        try {
            offlineCache.saveMailbox(account, snapshot)
            // Read after the suspending save so the UI changes only if the same account is still
            // active once the save finishes.
            val previouslyActive = activeAccount.value
            val previousKey = previouslyActive?.let { accountKey(it) }
            // Keys are compared case-insensitively, so "A@X" matches "a@x". With no active
            // account, previousKey is null and the nullable equals returns false, so the UI is
            // left unchanged.
            if (supportsMail(account) && previousKey.equals(accountKey(account), ignoreCase = true)) {
                activeAccount.value = account
                mailboxSnapshot.value = snapshot
                mailboxFromCache.value = false
                prefetchMailbox(account, snapshot, null)
            }
            // The status is cleared after every successful save, even when the account is no
            // longer active and the UI was not updated.
            storageStatus.value = null
        } catch (error: Exception) {
            storageStatus.value =
                rootI18n.text("storage.account_cache_save_failed", mapOf("error" to error.safeUiError()))
        }
    }
}
