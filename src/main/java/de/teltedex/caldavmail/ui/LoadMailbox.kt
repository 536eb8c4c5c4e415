/*
 * Loads a mailbox snapshot for a stored account, writes localized message and folder counts into a
 * status string, then passes the account and snapshot to a callback.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMailboxReader
import de.teltedex.caldavmail.domain.MailboxSnapshot

internal suspend fun loadMailbox(
    storedAccount: AccountDraft,
    mailboxReader: AccountMailboxReader,
    i18n: MorgaI18n,
    onMailboxLoaded: (AccountDraft, MailboxSnapshot) -> Unit,
    mailboxStatus: MutableState<String>,
    loadingMailbox: MutableState<Boolean>,
) {
    try {
        val account = storedAccount
        val snapshot = mailboxReader.load(account, 50)
        // The status template gets its counts from the snapshot's list sizes, so 12 messages in 3
        // folders fill the placeholders with 12 and 3.
        mailboxStatus.value = i18n.text("account.loaded_counts", mapOf("messages" to snapshot.messages.size, "folders" to snapshot.mailboxes.size))
        // Runs only on success, after the status is set.
        onMailboxLoaded(account, snapshot)
    } catch (error: Exception) {
        // Any exception from loading, the text lookup or the callback ends here.
        mailboxStatus.value = safeUiError(error)
    } finally {
        // The loading flag is cleared on every exit, success or failure.
        loadingMailbox.value = false
    }
}
