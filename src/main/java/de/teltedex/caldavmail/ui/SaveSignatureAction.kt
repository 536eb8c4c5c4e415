/*
 * Bundles the state holders and callbacks needed to save a signature into one object that can be
 * used wherever a no-argument handler is expected. On each call it hands every captured value, by
 * name, to saveSignature, which does all the work.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailSignatureUsage

import kotlinx.coroutines.CoroutineScope

/**
 * Implements () -> Unit so an instance stands in for a plain lambda. signatureSnapshot is fixed
 * when the object is built, while activeSignatureSnapshot is a State whose value may change before
 * invoke runs.
 */
internal class SaveSignatureAction(
    private val storedAccount: AccountDraft,
    private val signatureSnapshot: MailEditorSnapshot,
    private val scope: CoroutineScope,
    private val readingSignature: MutableState<Boolean>,
    private val signatureFormVersion: MutableState<Int>,
    private val signature: MutableState<MailEditorBody>,
    private val signatureUsage: MutableState<MailSignatureUsage>,
    private val i18n: MorgaI18n,
    private val formVisible: MutableState<Boolean>,
    private val activeSignatureSnapshot: State<MailEditorSnapshot>,
    private val mailboxStatus: MutableState<String>,
    private val onAccountSettingsUpdate: (String, (AccountDraft) -> AccountDraft) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Adds no logic of its own, so each call starts saveSignature again with the same captured
        // arguments.
        saveSignature(
            storedAccount = storedAccount,
            signatureSnapshot = signatureSnapshot,
            scope = scope,
            readingSignature = readingSignature,
            signatureFormVersion = signatureFormVersion,
            signature = signature,
            signatureUsage = signatureUsage,
            i18n = i18n,
            formVisible = formVisible,
            activeSignatureSnapshot = activeSignatureSnapshot,
            mailboxStatus = mailboxStatus,
            onAccountSettingsUpdate = onAccountSettingsUpdate,
        )
    }
}
