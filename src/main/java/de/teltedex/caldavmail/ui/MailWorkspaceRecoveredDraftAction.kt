/*
 * Opens a recovered draft. It restores the draft from the local outbox in a coroutine, then sends
 * it to one of three places: a sync, the cancellation-draft handler or a new compose session. The
 * openingRecoveredDraft flag marks the work in progress, and any failure other than cancellation
 * becomes a status message.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailOutbox
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calendarCancellationTarget

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MailWorkspaceRecoveredDraftAction(
    private val scope: CoroutineScope,
    private val openingRecoveredDraft: MutableState<Boolean>,
    private val localOutbox: MailOutbox,
    private val account: AccountDraft,
    private val draft: MailDraft,
    private val onOpenCancellationDraft: (MailDraft) -> Unit,
    private val onImmediateSync: () -> Unit,
    private val latestMailAccountKey: State<String?>,
    private val recoveryOpen: MutableState<Boolean>,
    private val accounts: List<AccountDraft>,
    private val i18n: MorgaI18n,
    private val onMobileViewChange: (MobileMailView) -> Unit,
    private val messageSender: AccountMessageSender,
    private val composeDraft: MutableState<MailDraft?>,
    private val composeAccount: MutableState<AccountDraft?>,
    private val composeSenderChoice: MutableState<Boolean>,
    private val swipeStatus: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        openingRecoveredDraft.value = true
        scope.launch {
            try {
                val recovered = localOutbox.recoverDraft(accountKey(account), draft.id)
                // Drops the result if the active mail account changed while recovery was running.
                if (latestMailAccountKey.value != accountKey(account)) return@launch
                // If no stored draft was found, it asks for an immediate sync instead of opening
                // anything.
                if (recovered == null) {
                    onImmediateSync()
                    return@launch
                }
                // Drafts that target a calendar cancellation go to their own handler, not the
                // normal composer.
                if (recovered.calendarCancellationTarget() != null) {
                    recoveryOpen.value = false
                    onOpenCancellationDraft(recovered)
                    return@launch
                }
                // The recovery view closes only if the compose session actually opened.
                if (openNewCompose(accounts, i18n, onMobileViewChange, messageSender, onImmediateSync, composeDraft, composeAccount, composeSenderChoice, recovered, account, true)) {
                    recoveryOpen.value = false
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                swipeStatus.value = safeUiError(error)
            } finally {
                // Runs on every path, including the early returns, so the in-progress flag is
                // always cleared.
                openingRecoveredDraft.value = false
            }
        }
    }
}
