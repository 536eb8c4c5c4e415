package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailSignatureUsage
import de.teltedex.caldavmail.domain.accountKey
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch

/**
 * Stores the signature being edited for [storedAccount] and closes the form. The rich editor's
 * pending edits are read through [signatureSnapshot] first (none pending: the last body the editor
 * reported); an editor that cannot be read saves nothing and says so. The save goes through
 * [onAccountSettingsUpdate], so it applies to the stored account, and is dropped when the form was
 * closed, reopened or given another editor while the signature was read.
 */
internal fun saveSignature(
    storedAccount: AccountDraft,
    signatureSnapshot: MailEditorSnapshot,
    scope: CoroutineScope,
    readingSignature: MutableState<Boolean>,
    signatureFormVersion: MutableState<Int>,
    signature: MutableState<MailEditorBody>,
    signatureUsage: MutableState<MailSignatureUsage>,
    i18n: MorgaI18n,
    formVisible: MutableState<Boolean>,
    activeSignatureSnapshot: State<MailEditorSnapshot>,
    mailboxStatus: MutableState<String>,
    onAccountSettingsUpdate: (String, (AccountDraft) -> AccountDraft) -> Unit,
) {
    if (readingSignature.value) return
    readingSignature.value = true
    val formVersion = signatureFormVersion.value
    scope.launch {
        try {
            val body = try {
                signatureSnapshot.read?.invoke() ?: signature.value
            } catch (timeout: TimeoutCancellationException) {
                mailboxStatus.value = i18n.text("account.signature_read_failed")
                return@launch
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                mailboxStatus.value = i18n.text("account.signature_read_failed")
                return@launch
            }
            if (!formVisible.value || signatureFormVersion.value != formVersion || activeSignatureSnapshot.value !== signatureSnapshot) {
                return@launch
            }
            signature.value = body
            val usage = signatureUsage.value
            onAccountSettingsUpdate(storedAccount.accountKey()) { stored ->
                stored.copy(signature = body.text, signatureHtml = body.html.orEmpty(), signatureUsage = usage)
            }
            mailboxStatus.value = ""
            formVisible.value = false
        } finally {
            readingSignature.value = false
        }
    }
}
