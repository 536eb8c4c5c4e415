package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailOutbox
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.defaultMailOutbox
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Writes one mail: recipients, subject, sender address (the account or one of its aliases) and
 * body. Every edit is staged in the outbox, which keeps it on the device (the workspace stores a
 * closed draft in the IMAP Drafts folder), so nothing is lost when the screen closes; a file
 * picked through the system picker is appended to the draft's MIME. Send queues the draft and
 * hands it to the outbox's background delivery, which also stores the Sent copy. [standalone] screens (the notification
 * reply) close on Back without asking the workspace to reopen anything.
 */
@Composable
fun ComposeMailScreen(
    account: AccountDraft,
    messageSender: AccountMessageSender,
    initialDraft: MailDraft,
    onBack: () -> Unit,
    onMessageOutboxChanged: () -> Unit,
    standalone: Boolean = false,
    outbox: MailOutbox = remember { defaultMailOutbox() },
) {
    // The back key closes the composer as its own button does (the draft is kept).
    PlatformBackHandler(true, onBack)
    val scope = rememberCoroutineScope()
    val i18n = LocalMorgaI18n.current
    val draftId = remember(initialDraft.id) { initialDraft.id }
    // The form's fields as the draft helpers (currentDraft, pickMailAttachment) take them.
    val to = remember(draftId) { mutableStateOf(TextFieldValue(initialDraft.to)) }
    val cc = remember(draftId) { mutableStateOf(TextFieldValue(initialDraft.cc)) }
    val bcc = remember(draftId) { mutableStateOf(TextFieldValue(initialDraft.bcc)) }
    val subject = remember(draftId) { mutableStateOf(TextFieldValue(initialDraft.subject)) }
    val body = remember(draftId) { mutableStateOf(MailEditorBody(initialDraft.body, initialDraft.bodyHtml)) }
    val fromAlias = remember(draftId) { mutableStateOf(initialDraft.fromAlias) }
    val confirmedDraft = remember(draftId) { mutableStateOf(initialDraft) }
    val attachmentMime = remember(draftId) { mutableStateOf(initialDraft.encodedMime) }
    val senderAccount = remember(account) { mutableStateOf(account) }
    val addedAttachments = remember(draftId) { mutableStateOf(emptyList<String>()) }
    val bodyEdited = remember(draftId) { mutableStateOf(false) }
    val edited = remember(draftId) { mutableStateOf(false) }
    val pickingAttachment = remember { mutableStateOf(false) }
    // The body is a plain text field here, so there is no editor to read before a draft is built.
    val bodySnapshot = remember { MailEditorSnapshot() }
    val draftActions = remember { Mutex() }
    val error = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }

    fun draft(): MailDraft = currentDraft(
        initialDraft, confirmedDraft, attachmentMime, senderAccount, to, cc, bcc, subject, body, fromAlias,
    )

    // Each change is staged; the outbox writes staged drafts to the server in the background.
    LaunchedEffect(to.value.text, cc.value.text, bcc.value.text, subject.value.text, body.value, fromAlias.value, attachmentMime.value) {
        if (draft() != initialDraft.copy(accountKey = account.accountKey())) outbox.stage(draft())
    }
    DisposableEffect(draftId) {
        onDispose { scope.launch(NonCancellable) { outbox.prepareToClose() } }
    }

    Column(
        Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onBack, modifier = Modifier.testTag("compose-back")) {
                Text(tr(if (standalone) "action.close" else "common.cancel"))
            }
            Button(
                enabled = !sending.value && to.value.text.isNotBlank(),
                modifier = Modifier.testTag("compose-send"),
                onClick = {
                    sending.value = true
                    scope.launch {
                        composeMailSend(
                            draftActions, outbox, account, messageSender, { onMessageOutboxChanged() }, i18n, null, bodySnapshot, body,
                            bodyEdited, edited, initialDraft, confirmedDraft, attachmentMime, senderAccount, to, cc, bcc, subject, fromAlias,
                            error, sending,
                        )
                    }
                },
            ) { Text(tr("outbox.send")) }
            MailComposeAttachmentButton(enabled = !sending.value && !pickingAttachment.value) {
                pickingAttachment.value = true
                scope.launch {
                    pickMailAttachment(
                        draftActions, outbox, bodySnapshot, i18n, body, bodyEdited, edited, initialDraft, confirmedDraft,
                        attachmentMime, senderAccount, to, cc, bcc, subject, fromAlias, addedAttachments, error, pickingAttachment,
                    )
                }
            }
        }
        addedAttachments.value.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
        if (account.mailAliases.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                (listOf("") + account.mailAliases.map { it.address }).forEach { address ->
                    TextButton(onClick = {
                        // Until the body is edited, the chosen alias's signature takes the place of the account's.
                        if (!bodyEdited.value) body.value = composeBodyWithAlias(initialDraft, account.mailAliases.firstOrNull { it.address == address }, account)
                        fromAlias.value = address
                    }) {
                        Text(
                            address.ifBlank { account.emailAddress },
                            color = if (fromAlias.value == address) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        )
                    }
                }
            }
        }
        OutlinedTextField(to.value, { to.value = it }, Modifier.fillMaxWidth().testTag("compose-to"), label = { Text(tr("mail.to")) })
        OutlinedTextField(cc.value, { cc.value = it }, Modifier.fillMaxWidth(), label = { Text(tr("mail.cc")) })
        OutlinedTextField(bcc.value, { bcc.value = it }, Modifier.fillMaxWidth(), label = { Text(tr("mail.bcc")) })
        OutlinedTextField(subject.value, { subject.value = it }, Modifier.fillMaxWidth().testTag("compose-subject"), label = { Text(tr("mail.subject")) })
        OutlinedTextField(
            body.value.text,
            // An HTML body no longer matches once the plain text was edited.
            {
                body.value = MailEditorBody(it)
                bodyEdited.value = true
            },
            Modifier.fillMaxWidth().heightIn(min = 200.dp).testTag("compose-body"),
            placeholder = { Text(tr("mail.body")) },
        )
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
