/*
 * Links a mail account through a code-based sign-in: the user enters a client ID and confirms, and
 * a coroutine starts a session, shows its user code and verification URL, waits for authorization,
 * checks the mailbox with the access token, then saves the refresh token. Compose state is shared
 * between the buttons and that coroutine. session shows the code section, busy locks input, and
 * status holds a translation key for the last message. onLinked runs only after the credentials
 * are saved; any failure leaves the dialog open with a key naming the failed step.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MicrosoftMailCredentialStore
import de.teltedex.caldavmail.domain.MicrosoftMailCredentials
import de.teltedex.caldavmail.domain.MicrosoftMailSignIn
import de.teltedex.caldavmail.domain.MicrosoftMailSignInResult
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.awaitAuthorization
import de.teltedex.caldavmail.domain.beginMicrosoftMailSignIn
import de.teltedex.caldavmail.domain.verifyMicrosoftMailbox

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun MicrosoftMailSignInDialog(
    account: AccountDraft,
    credentials: MicrosoftMailCredentialStore,
    onDismiss: () -> Unit,
    onLinked: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    // The ID is trimmed before validation and before use, so surrounding spaces neither block the
    // button nor reach the sign-in call.
    var clientId by remember { mutableStateOf("00000000-0000-0000-0000-000000000000") }
    // Non-null only while a sign-in runs: it is set once beginMicrosoftMailSignIn returns and
    // cleared in the coroutine's finally block.
    var session by remember { mutableStateOf<MicrosoftMailSignIn?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Holds a translation key rather than display text; it is passed through tr when shown.
    var status by remember { mutableStateOf<String?>(null) }

    // Client IDs must have the GUID form.
    val validClientId = remember(clientId) {
        // Recomputed only when clientId changes and matched against the whole string, so 8, 4, 4,
        // 4 and 12 hex digits joined by hyphens pass in either letter case, while braces or a
        // missing group fail.
        Regex("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")
            .matches(clientId.trim())
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("account.microsoft_sign_in_title")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(account.emailAddress)
                OutlinedTextField(
                    value = clientId,
                    onValueChange = { clientId = it },
                    enabled = !busy,
                    singleLine = true,
                    label = { Text(tr("account.client_id")) },
                )
                // The code, button and URL appear only while a session exists, so they disappear
                // when the coroutine ends either way.
                session?.let { value ->
                    Text(tr("account.microsoft_code_help"))
                    SelectionContainer { Text(value.userCode) }
                    val openBrowser: () -> Unit = remember(uriHandler, value) {
                        {
                            // A failing openUri is caught so the dialog stays open with a status
                            // key, and the URL below remains selectable for manual copying.
                            try {
                                uriHandler.openUri(value.verificationUrl)
                            } catch (e: Exception) {
                                status = "account.microsoft_browser_failed"
                            }
                        }
                    }
                    TextButton(onClick = openBrowser) {
                        Text(tr("account.microsoft_open_browser"))
                    }
                    SelectionContainer {
                        Text(value.verificationUrl)
                    }
                }
                status?.let { Text(tr(it)) }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(tr("common.cancel"))
            }
        },
        confirmButton = {
            val connect: () -> Unit = remember(scope, account, credentials, onLinked) {
                {
                    // Read at click time, so later edits affect neither the running sign-in nor
                    // the ID stored with the credentials.
                    val safeClientId = clientId.trim()
                    busy = true
                    status = null
                    scope.launch {
                        // Advanced before each call so the generic catch reports the stage; an
                        // exception from verifyMicrosoftMailbox, for example, leaves
                        // account.microsoft_mailbox_failed.
                        var step = "account.microsoft_start_failed"
                        try {
                            val started = beginMicrosoftMailSignIn(safeClientId)
                            session = started
                            step = "account.microsoft_sign_in_failed"
                            when (val result = started.awaitAuthorization()) {
                                is MicrosoftMailSignInResult.Authorized -> {
                                    step = "account.microsoft_mailbox_failed"
                                    verifyMicrosoftMailbox(account, result.accessToken)
                                    step = "account.microsoft_store_failed"
                                    credentials.save(
                                        accountKey(account),
                                        MicrosoftMailCredentials(
                                            safeClientId,
                                            result.refreshToken,
                                            account.emailAddress,
                                        ),
                                    )
                                    // Reached only if save returns; a throwing save skips this and
                                    // shows the store-failed key.
                                    onLinked()
                                }
                                // A non-authorized result ends the session with a status key, and
                                // pressing the button again requests a new code.
                                MicrosoftMailSignInResult.Expired ->
                                    status = "account.microsoft_code_expired"
                                else -> status = "account.microsoft_sign_in_failed"
                            }
                        } catch (cancel: CancellationException) {
                            // Cancellation, such as the remembered scope being cancelled when the
                            // dialog leaves composition, propagates instead of being shown as a
                            // failed step.
                            throw cancel
                        } catch (e: Exception) {
                            status = step
                        } finally {
                            // Runs after success, failure or cancellation, hiding the code section
                            // and unlocking the field and button.
                            session = null
                            busy = false
                        }
                    }
                }
            }
            TextButton(
                onClick = connect,
                enabled = validClientId && !busy,
            ) {
                Text(tr("account.microsoft_get_code"))
            }
        },
    )
}
