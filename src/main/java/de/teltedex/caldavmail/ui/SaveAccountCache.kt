package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.OfflineCache
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.supportsMail
import kotlin.coroutines.cancellation.CancellationException

/**
 * Any failure is reported as a localized message in storageStatus instead of being thrown.
 */
internal suspend fun saveAccountCache(
    offlineCache: OfflineCache,
    account: AccountDraft,
    snapshot: MailboxSnapshot,
    prefetchMailbox: (AccountDraft, MailboxSnapshot, String?) -> Unit,
    rootI18n: MorgaI18n,
    activeAccount: MutableState<AccountDraft?>,
    mailboxSnapshot: MutableState<MailboxSnapshot?>,
    mailboxFromCache: MutableState<Boolean>,
    storageStatus: MutableState<String?>,
) {
    try {
        offlineCache.saveMailbox(account, snapshot)
        // This is read after the save, so the check below compares against the account that is
        // active once saving has finished.
        val previouslyActive = activeAccount.value
        // Only show the saved snapshot if the account is still the active one.
        if (account.supportsMail() && previouslyActive?.accountKey().equals(account.accountKey(), ignoreCase = true)) {
            activeAccount.value = account
            mailboxSnapshot.value = snapshot
            mailboxFromCache.value = false
            prefetchMailbox(account, snapshot, null)
        }
        // This clears an earlier error even when the snapshot was not shown.
        storageStatus.value = null
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        storageStatus.value =
            rootI18n.text(
                key = "storage.account_cache_save_failed",
                parameters = mapOf("error" to error.safeUiError()),
            )
    }
}
