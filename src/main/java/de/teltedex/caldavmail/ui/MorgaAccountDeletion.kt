/*
 * Shows a full-width, error-coloured outlined button. The button opens a dialog that asks for the
 * account password and then runs `controller.deleteAccount` in a coroutine. All dialog state is
 * remembered per `session.userId`: whether it is open, the typed password, the error key and
 * whether a deletion is running. While a request runs, the dialog cannot be dismissed, cancelled
 * or edited. `onWorkingChange` receives true before the request starts and false after it ends,
 * whatever the outcome. On success the dialog closes and `onAccepted` receives the Boolean
 * returned by `deleteAccount`.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.CloudSignInRequired
import de.teltedex.caldavmail.domain.MorgaAccountDeletionFailure
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaCloudSession

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun MorgaAccountDeletionAction(
    controller: MorgaCloudController,
    session: MorgaCloudSession,
    enabled: Boolean,
    onWorkingChange: (Boolean) -> Unit,
    onAccepted: (Boolean) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keying each state on `session.userId` discards an open dialog, a typed password and any
    // error as soon as the session's user changes.
    var open by remember(session.userId) { mutableStateOf(false) }
    var password by remember(session.userId) { mutableStateOf("") }
    var errorKey by remember(session.userId) { mutableStateOf<String?>(null) }
    var deleting by remember(session.userId) { mutableStateOf(false) }
    OutlinedButton(
        onClick = { open = true },
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = MaterialTheme.colorScheme.error,
        ),
    ) {
        Text(tr("cloud.delete_account"))
    }
    // Returning after the button keeps the dialog out of composition while it is closed, and the
    // button still renders.
    if (!open) return
    AlertDialog(
        onDismissRequest = {
            if (!deleting) {
                // Back presses and outside taps are ignored during a deletion. Otherwise the
                // password and error are cleared, so reopening starts blank.
                password = ""
                errorKey = null
                open = false
            }
        },
        title = { Text(tr("cloud.delete_dialog_title")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(tr("cloud.delete_warning", "email" to session.email))
                // Input is cut to its first 1024 characters. Any edit clears the error, which
                // removes the red state and the message until the next failure.
                AccountPasswordField(
                    value = password,
                    onValueChange = {
                        password = it.take(1024)
                        errorKey = null
                    },
                    label = { Text(tr("cloud.delete_password")) },
                    enabled = !deleting,
                    modifier = Modifier.fillMaxWidth(),
                    isError = errorKey != null,
                )
                errorKey?.let {
                    Text(tr(it), color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val confirmedPassword = password
                    password = ""
                    deleting = true
                    onWorkingChange(true)
                    scope.launch {
                        // The password was copied and the field cleared before launch, so after a
                        // failed attempt the field is empty and the confirm button stays disabled
                        // until the user types again.
                        try {
                            val podDeleted = controller.deleteAccount(session, confirmedPassword)
                            // The dialog closes only after `deleteAccount` returns. On an
                            // exception it stays open and shows the mapped error.
                            open = false
                            onAccepted(podDeleted)
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (cause: Exception) {
                            // An exception of type `MorgaAccountDeletionFailure` with an unlisted
                            // code, such as "x", or any other exception type, falls through to
                            // "cloud.delete_failed".
                            errorKey = when {
                                cause is CloudSignInRequired -> "cloud.delete_sign_in"
                                cause is MorgaAccountDeletionFailure &&
                                    cause.code == "account_password_incorrect" ->
                                    "cloud.delete_wrong_password"
                                cause is MorgaAccountDeletionFailure &&
                                    cause.code == "rate_limited" ->
                                    "cloud.delete_rate_limited"
                                else -> "cloud.delete_failed"
                            }
                        } finally {
                            // This runs after success, failure or cancellation, so the in-progress
                            // flag and the caller's working state are always reset.
                            deleting = false
                            onWorkingChange(false)
                        }
                    }
                },
                enabled = !deleting && password.isNotEmpty(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError,
                ),
            ) {
                // While the request runs, the label switches to the in-progress text and the
                // button is disabled.
                Text(
                    tr(
                        if (deleting) {
                            "cloud.deleting_account"
                        } else {
                            "cloud.delete_confirm"
                        }
                    )
                )
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    if (!deleting) {
                        // This applies the same reset as dismissing. The button is also disabled
                        // while a deletion runs.
                        password = ""
                        errorKey = null
                        open = false
                    }
                },
                enabled = !deleting,
            ) {
                Text(tr("action.cancel"))
            }
        },
    )
}
