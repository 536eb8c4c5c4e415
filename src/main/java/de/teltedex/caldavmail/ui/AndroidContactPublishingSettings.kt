/*
 * Renders the contact-sources settings section, or nothing when no device-book publishing is
 * available. While permission is missing, a button requests it in a coroutine; the requesting flag
 * disables the button until the request ends, and error holds a translation key shown below it.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.deviceBookPublishing
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun AndroidContactPublishingSettings() {
    // Remembered once per composition, and a null result makes the whole section skip rendering.
    val publishing = remember { deviceBookPublishing() } ?: return
    val scope = rememberCoroutineScope()
    var granted by remember { mutableStateOf(publishing.hasPermission()) }
    var error by remember { mutableStateOf<String?>(null) }
    var requesting by remember { mutableStateOf(false) }
    SettingsDisclosure("contacts.other_sources") {
        if (!granted) {
            TextButton(
                enabled = !requesting,
                onClick = {
                    requesting = true
                    error = null
                    scope.launch {
                        try {
                            granted = publishing.requestPermission()
                        } catch (e: CancellationException) {
                            // Rethrown so a cancelled scope stops the request instead of being
                            // shown as an error.
                            throw e
                        } catch (e: Exception) {
                            // Only the conflict key passes through as-is; any other message, or
                            // none, becomes the generic failure key.
                            error = e.message?.takeIf { it == "contacts.android_sync_conflict" }
                                ?: "contacts.android_sync_failed"
                            // Re-reads the permission after a failure so the button matches the
                            // real state.
                            granted = publishing.hasPermission()
                        } finally {
                            // Runs on success, failure and cancellation, so the button is always
                            // re-enabled.
                            requesting = false
                        }
                    }
                },
            ) { Text(tr("contacts.other_sources_rw")) }
        }
        error?.let { Text(tr(it), color = MaterialTheme.colorScheme.error) }
        ProprietaryContactSourceSettings()
    }
}
