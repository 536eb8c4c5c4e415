/*
 * Loads a stored message as a new draft and hands it to the compose callback. Any failure other
 * than cancellation is shown through the feedback state, and the busy flag is reset whether
 * loading succeeds or fails.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.defaultMailDraftRepository

import java.util.concurrent.CancellationException

internal suspend fun editAsNewTask(
    account: AccountDraft,
    mailboxId: String,
    mail: PreviewMail,
    onComposeAddress: (MailDraft) -> Unit,
    commandFeedback: MutableState<String?>,
    commandBusy: MutableState<Boolean>,
) {
    try {
        val draft = defaultMailDraftRepository().loadAsNew(
            account = account,
            mailboxId = mailboxId,
            uid = mail.id,
            uidValidity = mail.uidValidity,
        )
        onComposeAddress(draft)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so it is not reported as an error.
        throw error
    } catch (error: Exception) {
        commandFeedback.value = error.safeUiError()
    } finally {
        commandBusy.value = false
    }
}
