/*
 * Saves each raw message content it receives into the offline cache, keyed by the captured account
 * and the mail's mailbox, uid and uidValidity. A failed save becomes a UI warning and is not
 * thrown to the caller.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.LoadedMessageContent
import de.teltedex.caldavmail.domain.OfflineCache

import java.util.concurrent.CancellationException

private class OnlineContentLoader(
    private val offlineCache: OfflineCache,
    private val account: AccountDraft,
    private val mail: PreviewMail,
    private val cacheWarning: MutableState<String?>
) : suspend (LoadedMessageContent) -> Unit {
    override suspend fun invoke(raw: LoadedMessageContent) {
        try {
            // A null mailbox id is stored as an empty string.
            offlineCache.saveMessage(
                account = account,
                mailboxId = mail.mailboxId.orEmpty(),
                messageUid = mail.id,
                content = raw,
                uidValidity = mail.uidValidity
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that coroutine cancellation still propagates; only other
            // exceptions become a warning.
            throw error
        } catch (error: Exception) {
            cacheWarning.value = error.safeUiError()
        }
    }
}
