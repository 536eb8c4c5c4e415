/*
 * Suggests a DAV server for the domain of the typed login, found by a caller-supplied lookup after
 * a short pause. While the lookup is pending and the URL field is empty, a searching note shows.
 * Afterwards it shows either the suggestion with a Use button or a not-found note.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import de.teltedex.caldavmail.domain.accountEmailDomain
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

@Composable
fun DavServerSuggestion(
    login: String,
    currentUrl: String,
    lookup: suspend (String) -> String?,
    onUse: (String) -> Unit,
    enabled: Boolean = true,
) {
    val domain = accountEmailDomain(login) ?: return
    // Keying on the domain discards the old result, so a new domain starts back at searching.
    androidx.compose.runtime.key(domain) {
        val result by androidx.compose.runtime.produceState<DavLookupResult?>(
            initialValue = null,
            domain,
            lookup,
        ) {
            // Debounce so the lookup does not run on every keystroke
            delay(450)
            // The wrapper makes result non-null even when lookup returns null, which separates not
            // found from still searching.
            value = DavLookupResult(
                try {
                    lookup(domain)
                } catch (e: CancellationException) {
                    // Cancellation, as when the domain changes mid-delay, must propagate rather
                    // than become a not-found answer.
                    throw e
                } catch (e: Exception) {
                    // Any other failure counts as not found.
                    null
                },
            )
        }
        val suggestion = result?.endpoint
        // The suggestion is hidden once the field already holds it, ignoring surrounding spaces.
        if (suggestion != null && suggestion != currentUrl.trim()) {
            SelectionContainer {
                Text(suggestion, style = MaterialTheme.typography.bodySmall)
            }
            TextButton(
                onClick = { onUse(suggestion) },
                enabled = enabled,
            ) { Text(tr("shared.use")) }
        } else if (result == null && currentUrl.isBlank()) {
            Text(tr("account.dav_server_searching"), style = MaterialTheme.typography.bodySmall)
        } else if (result != null && suggestion == null && currentUrl.isBlank()) {
            Text(tr("account.dav_server_not_found"), style = MaterialTheme.typography.bodySmall)
        }
    }
}
