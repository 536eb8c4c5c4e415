package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailSignatureUsage
import kotlinx.coroutines.CoroutineScope

/**
 * The account form's signature rows: the editor (formatted, or plain text) and its save button.
 * The holders come as AccountSettingsListContent keeps them (one list-body lambda for the whole
 * form), in its order: whether the editor is being read, the form's version, the edited body, the
 * signature's usage, then [enabled] (false while the form's servers are tested), whether the form
 * is open and the form's status line.
 */
@Suppress("UNCHECKED_CAST")
internal fun accountSettingsLazyContent(
    snapshot: MailEditorSnapshot,
    readingSignature: MutableState<*>,
    signatureFormVersion: MutableState<*>,
    signature: MutableState<*>,
    signatureUsage: MutableState<*>,
    storedAccount: AccountDraft,
    scope: CoroutineScope,
    activeSignatureSnapshot: State<*>,
    onAccountSettingsUpdate: Function2<*, *, *>,
    i18n: MorgaI18n,
    enabled: Boolean,
    formVisible: MutableState<*>,
    mailboxStatus: MutableState<*>,
    listScope: LazyListScope,
) {
    val reading = readingSignature as MutableState<Boolean>
    val body = signature as MutableState<MailEditorBody>
    val save = SaveSignatureAction(
        storedAccount = storedAccount,
        signatureSnapshot = snapshot,
        scope = scope,
        readingSignature = reading,
        signatureFormVersion = signatureFormVersion as MutableState<Int>,
        signature = body,
        signatureUsage = signatureUsage as MutableState<MailSignatureUsage>,
        i18n = i18n,
        formVisible = formVisible as MutableState<Boolean>,
        activeSignatureSnapshot = activeSignatureSnapshot as State<MailEditorSnapshot>,
        mailboxStatus = mailboxStatus as MutableState<String>,
        onAccountSettingsUpdate = onAccountSettingsUpdate as (String, (AccountDraft) -> AccountDraft) -> Unit,
    )
    listScope.item(key = "account-signature") {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text(i18n.text("account.signature"), style = MaterialTheme.typography.titleMedium)
            SignatureTextEditor(
                body = body.value,
                placeholder = i18n.text("account.signature_hint"),
                enabled = enabled && !reading.value,
                onChange = { body.value = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 96.dp),
                snapshot = snapshot,
            )
            Button(
                onClick = save,
                enabled = enabled && !reading.value,
                modifier = Modifier.testTag("settings-save-signature"),
            ) { Text(i18n.text("common.save")) }
        }
    }
}
