/*
 * Opens a reply editor from a mail notification's reply action. It checks the intent and finds the
 * matching mail account. It then reuses a saved reply draft or builds one from the original IMAP
 * message, and shows a standalone compose screen. A LaunchedEffect keyed by a retry counter does
 * the loading and fills language, draft and error state. That state switches the UI between a
 * loading/error panel and the compose screen. The activity finishes on a bad intent, a stored
 * draft no longer in DRAFT state, back, or an outbox change.
 */
package de.teltedex.caldavmail.domain

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.protocol.ImapMessageContentReader
import de.teltedex.caldavmail.ui.ComposeMailScreen
import de.teltedex.caldavmail.ui.LocalMorgaI18n
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.MorgaMailTheme
import de.teltedex.caldavmail.ui.replyMailDraft
import de.teltedex.caldavmail.ui.safeUiError
import de.teltedex.caldavmail.ui.tr
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MailNotificationReplyActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val target = intent.mailTarget()
        val token = intent.getStringExtra("morga.mail.notification_token")
        // Continues only for the reply action with a parsed target and a non-blank token;
        // otherwise the activity closes before any UI is set.
        if (intent.action != "morga.mail.reply" ||
            target == null ||
            token.isNullOrBlank()
        ) {
            finish()
            return
        }
        // Runs before setContent, so every store called in the load effect is reached only after
        // this initialization.
        initializeSecureStorage(applicationContext)
        setContent {
            val sender = remember { defaultMessageSender() }
            var language by remember { mutableStateOf(MorgaLanguage.GERMAN) }
            var draftState by remember { mutableStateOf<Pair<AccountDraft, MailDraft>?>(null) }
            var loadError by remember { mutableStateOf<String?>(null) }
            // Key of the load effect; each increment from the retry button cancels and restarts
            // loading.
            var retryVersion by remember { mutableStateOf(0) }
            LaunchedEffect(retryVersion) {
                // Clears the previous error so a retry shows the loading text again instead of the
                // old message.
                loadError = null
                try {
                    val selectedLanguage = defaultLanguageStore().load()
                    language = selectedLanguage
                    val selectedI18n = MorgaI18n(language)
                    // An account matches only if it supports mail, has the target's account key
                    // and has an inbox path equal to the target mailbox. No match raises a
                    // localized error, which the catch below turns into loadError.
                    val account = defaultAccountStore().list().firstOrNull {
                        supportsMail(it) &&
                            accountKey(it) == target.accountKey &&
                            sameImapFolderPath(inboxFolderId(it), target.mailboxId)
                    } ?: error(selectedI18n.text("mail.reply_data_missing"))
                    // The id comes from the notification token, so reopening the same notification
                    // looks up the same outbox entry. For example, token "abc" gives
                    // "notification-reply-abc".
                    val draftId = "notification-reply-$token"
                    val mailOutbox = defaultMailOutbox()
                    // Called before list, so the lookup runs against the outbox after this flush.
                    mailOutbox.flushDrafts()
                    val existing = mailOutbox.list(accountKey(account))
                        .firstOrNull { it.draft.id == draftId }
                    // A missing entry or one still in DRAFT state leads to the editor. Any other
                    // state finishes the activity instead of opening a second reply.
                    if (existing == null || existing.state == OutgoingMailState.DRAFT) {
                        // Reuses the stored draft when present; the server is only contacted, on
                        // the IO dispatcher, when no draft exists yet.
                        val draft = existing?.draft ?: withContext(Dispatchers.IO) {
                            val settings = account.toProtocolSettings()
                            // A null result from loadIfCurrent for this uid and uidValidity
                            // becomes a localized error rather than an empty reply.
                            val content = ImapMessageContentReader().loadIfCurrent(
                                settings,
                                target.mailboxId,
                                target.uid,
                                target.uidValidity
                            )?.toDomain() ?: error(selectedI18n.text("mail.notification_reply_unavailable"))
                            val headers = content.headers
                                ?: error(selectedI18n.text("mail.original_headers_unavailable"))
                            val reply = replyMailDraft(
                                account,
                                headers.subject,
                                content,
                                selectedI18n
                            )
                            // A reply without a recipient is rejected, using the same message as a
                            // missing account.
                            if (reply.to.isBlank()) {
                                error(selectedI18n.text("mail.reply_data_missing"))
                            }
                            // Stamping the token-based id lets a later lookup through this
                            // activity find the draft again.
                            reply.copy(id = draftId)
                        }
                        draftState = account to draft
                        // The notification is dismissed only after a draft is ready; any failure
                        // above leaves it in place.
                        dismissNotificationIfCurrent(applicationContext, token)
                    } else {
                        finish()
                    }
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    loadError = safeUiError(exception)
                }
            }
            // Rebuilt when the loaded language replaces the GERMAN default, so texts follow the
            // stored choice.
            val selectedI18n = remember(language) { MorgaI18n(language) }
            CompositionLocalProvider(LocalMorgaI18n provides selectedI18n) {
                MorgaMailTheme {
                    Surface(
                        modifier = Modifier
                            .fillMaxSize()
                            .safeDrawingPadding()
                    ) {
                        // Read into a local value so the delegated state can be smart-cast to
                        // non-null.
                        val loaded = draftState
                        if (loaded != null) {
                            ComposeMailScreen(
                                account = loaded.first,
                                messageSender = sender,
                                initialDraft = loaded.second,
                                onBack = ::finish,
                                onMessageOutboxChanged = { finish() },
                                standalone = true
                            )
                        } else {
                            Column(
                                modifier = Modifier.padding(24.dp),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text(loadError ?: tr("mail.loading_content"))
                                Row {
                                    TextButton(onClick = ::finish) {
                                        Text(tr("action.close"))
                                    }
                                    // Retry appears only after a failure; while loading, only the
                                    // close button is offered.
                                    if (loadError != null) {
                                        TextButton(onClick = { retryVersion += 1 }) {
                                            Text(tr("action.retry"))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
