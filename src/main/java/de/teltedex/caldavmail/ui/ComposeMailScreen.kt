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
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailOutbox
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.defaultMailOutbox
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Writes one mail: recipients, subject, sender address (the account or one of its aliases) and
 * body. Every edit is staged in the outbox, which autosaves it to the IMAP Drafts folder, so
 * nothing is lost when the screen closes; Send queues the draft and hands it to the outbox's
 * background delivery, which also stores the Sent copy. [standalone] screens (the notification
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
    val scope = rememberCoroutineScope()
    val draftId = remember(initialDraft.id) { initialDraft.id }
    var to by remember(draftId) { mutableStateOf(initialDraft.to) }
    var cc by remember(draftId) { mutableStateOf(initialDraft.cc) }
    var bcc by remember(draftId) { mutableStateOf(initialDraft.bcc) }
    var subject by remember(draftId) { mutableStateOf(initialDraft.subject) }
    var body by remember(draftId) { mutableStateOf(initialDraft.body) }
    var fromAlias by remember(draftId) { mutableStateOf(initialDraft.fromAlias) }
    var error by remember { mutableStateOf<String?>(null) }
    var sending by remember { mutableStateOf(false) }

    fun draft(): MailDraft = initialDraft.copy(
        accountKey = account.accountKey(),
        to = to,
        cc = cc,
        bcc = bcc,
        subject = subject,
        body = body,
        // An HTML body no longer matches once the plain text was edited.
        bodyHtml = initialDraft.bodyHtml.takeIf { body == initialDraft.body },
        fromAlias = fromAlias,
    )

    // Each change is staged; the outbox writes staged drafts to the server in the background.
    LaunchedEffect(to, cc, bcc, subject, body, fromAlias) {
        if (draft() != initialDraft.copy(accountKey = account.accountKey())) outbox.stage(draft())
    }
    DisposableEffect(draftId) {
        onDispose { scope.launch { outbox.prepareToClose() } }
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
                enabled = !sending && to.isNotBlank(),
                modifier = Modifier.testTag("compose-send"),
                onClick = {
                    sending = true
                    scope.launch {
                        try {
                            val queued = draft()
                            outbox.enqueue(queued)
                            sendQueued(outbox, queued.id, account, messageSender)
                            onMessageOutboxChanged()
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (failure: Exception) {
                            error = safeUiError(failure)
                        } finally {
                            sending = false
                        }
                    }
                },
            ) { Text(tr("outbox.send")) }
        }
        if (account.mailAliases.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                (listOf("") + account.mailAliases.map { it.address }).forEach { address ->
                    TextButton(onClick = { fromAlias = address }) {
                        Text(
                            address.ifBlank { account.emailAddress },
                            color = if (fromAlias == address) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        )
                    }
                }
            }
        }
        OutlinedTextField(to, { to = it }, Modifier.fillMaxWidth().testTag("compose-to"), label = { Text(tr("mail.to")) })
        OutlinedTextField(cc, { cc = it }, Modifier.fillMaxWidth(), label = { Text(tr("mail.cc")) })
        OutlinedTextField(bcc, { bcc = it }, Modifier.fillMaxWidth(), label = { Text(tr("mail.bcc")) })
        OutlinedTextField(subject, { subject = it }, Modifier.fillMaxWidth().testTag("compose-subject"), label = { Text(tr("mail.subject")) })
        OutlinedTextField(
            body,
            { body = it },
            Modifier.fillMaxWidth().heightIn(min = 200.dp).testTag("compose-body"),
            placeholder = { Text(tr("mail.body")) },
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
