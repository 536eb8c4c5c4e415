/*
 * Shows a dialog that links a Google mail account by getting an OAuth authorization from Play
 * Services and then checking the mailbox with the resulting token. Pressing connect calls
 * authorize. If Google needs user consent, the pending intent goes through an activity-result
 * launcher whose callback resumes the flow. Otherwise the result is verified at once. Both paths
 * end in verifyGoogleMail, which runs the mailbox check in the composition's coroutine scope and
 * reports back through the busy and status setters. A shared active flag stops callbacks from
 * touching state or calling onLinked after the dialog has left composition.
 */
package de.teltedex.caldavmail.ui

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.googleAuthorizationRequest
import de.teltedex.caldavmail.domain.googleMailToken
import de.teltedex.caldavmail.domain.verifyGoogleMailbox
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * onLinked fires only after the mailbox check succeeds, and onDismiss is wired to both the
 * outside-tap dismissal and the cancel button.
 */
@Composable
fun GoogleMailSignInDialog(
    account: AccountDraft,
    onDismiss: () -> Unit,
    onLinked: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on context, so a new authorization client is created only when the context changes.
    val client = remember(context) { Identity.getAuthorizationClient(context) }
    var busy by remember { mutableStateOf(false) }
    // Holds a translation key rather than display text, and it is passed through tr when rendered.
    var status by remember { mutableStateOf<String?>(null) }
    // Cleared when the dialog leaves composition so late callbacks are ignored.
    val active = remember { mutableStateOf(true) }
    DisposableEffect(Unit) {
        onDispose { active.value = false }
    }
    // Receives the consent screen's outcome and must be registered during composition, before the
    // confirm button can launch it.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { result ->
        if (!active.value) return@rememberLauncherForActivityResult
        try {
            // A cancelled or failed consent screen throws here, so it ends in the same failure
            // message as any other error below.
            if (result.resultCode != Activity.RESULT_OK) error("Check failed.")
            verifyGoogleMail(
                scope = scope,
                account = account,
                onLinked = onLinked,
                active = active,
                status = { status = it },
                busy = { busy = it },
                result = client.getAuthorizationResultFromIntent(result.data),
            )
        } catch (e: Exception) {
            busy = false
            status = "account.google_sign_in_failed"
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("account.google_connect")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Falls back to the email address when the username is blank.
                Text(account.username.ifBlank { account.emailAddress })
                Text(tr("account.google_test_help"))
                status?.let { Text(tr(it)) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    busy = true
                    status = null
                    client.authorize(account.googleAuthorizationRequest())
                        .addOnSuccessListener { result ->
                            if (!active.value) return@addOnSuccessListener
                            try {
                                // A resolution means the user must still grant access, so
                                // verification waits for the launcher callback.
                                if (result.hasResolution()) {
                                    launcher.launch(
                                        IntentSenderRequest.Builder(
                                            checkNotNull(result.pendingIntent).intentSender,
                                        ).build(),
                                    )
                                } else {
                                    verifyGoogleMail(
                                        scope = scope,
                                        account = account,
                                        onLinked = onLinked,
                                        active = active,
                                        status = { status = it },
                                        busy = { busy = it },
                                        result = result,
                                    )
                                }
                            } catch (e: Exception) {
                                busy = false
                                status = "account.google_sign_in_failed"
                            }
                        }
                        .addOnFailureListener {
                            // Play Services failures only reset the dialog while it is still
                            // shown.
                            if (active.value) {
                                busy = false
                                status = "account.google_sign_in_failed"
                            }
                        }
                },
            ) { Text(tr(if (busy) "account.google_waiting" else "account.google_connect")) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(tr("action.cancel")) }
        },
    )
}

/**
 * Fire-and-forget: it returns right away, and the result arrives later through the busy and status
 * callbacks or onLinked.
 */
private fun verifyGoogleMail(
    scope: CoroutineScope,
    account: AccountDraft,
    onLinked: () -> Unit,
    active: MutableState<Boolean>,
    status: (String) -> Unit,
    busy: (Boolean) -> Unit,
    result: AuthorizationResult,
) {
    scope.launch {
        try {
            verifyGoogleMailbox(account, result.googleMailToken())
            // The dialog may have closed while the network check ran, so linking is skipped in
            // that case.
            if (active.value) onLinked()
        } catch (error: CancellationException) {
            // Rethrown so that cancelling the scope, for example when composition ends, stops the
            // coroutine instead of showing a failure.
            throw error
        } catch (error: Exception) {
            status("account.google_sign_in_failed")
        } finally {
            // Runs on success, failure and cancellation alike, so the confirm button is enabled
            // again in every outcome.
            busy(false)
        }
    }
}
