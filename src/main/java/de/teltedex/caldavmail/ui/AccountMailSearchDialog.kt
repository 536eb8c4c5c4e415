/*
 * Shows a dialog that runs a server-side mail search over one account and lists the hits, loading
 * further pages on request. All state lives in remembered Compose state. The local search function
 * launches reader.searchAccount in the composition's coroutine scope and merges each page's hits,
 * failed folders and next cursor into that state. Editing the query wipes results and cursor, so
 * paging always continues the query currently shown. AccountMailSearchResults renders the hits in
 * a lazy list keyed by each hit's key.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMailSearchCursor
import de.teltedex.caldavmail.domain.AccountMailSearchHit
import de.teltedex.caldavmail.domain.AccountMailboxReader

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun AccountMailSearchDialog(
    account: AccountDraft,
    initialQuery: String,
    reader: AccountMailboxReader,
    onDismiss: () -> Unit,
    onOpen: (AccountMailSearchHit) -> Unit,
) {
    // Seeded from initialQuery only on first composition, because remember has no key; a later
    // initialQuery does not replace what the user typed.
    var query by remember { mutableStateOf(initialQuery) }
    // Separates "not searched yet" from "searched and found nothing", so the no-matches text
    // appears only after a search has succeeded.
    var hasSearched by remember { mutableStateOf(false) }
    var isSearching by remember { mutableStateOf(false) }
    var didFail by remember { mutableStateOf(false) }
    var hits by remember { mutableStateOf<List<AccountMailSearchHit>>(emptyList()) }
    var failedFolders by remember { mutableStateOf<List<String>>(emptyList()) }
    // Null means no search yet or no further page; the load-more button is shown only while this
    // is non-null.
    var next by remember { mutableStateOf<AccountMailSearchCursor?>(null) }
    val scope = rememberCoroutineScope()

    // Starts a new search, or continues the previous one from the stored cursor when [more] is set.
    fun search(more: Boolean) {
        // Blocks overlapping requests and never sends a blank query, even if called while the
        // buttons are disabled.
        if (isSearching || query.isBlank()) return
        isSearching = true
        didFail = false
        // The cursor is read before the reset below, which clears next for a fresh search.
        val cursor = if (more) next else null
        if (!more) {
            hits = emptyList()
            failedFolders = emptyList()
            next = null
        }
        scope.launch {
            try {
                // The field is disabled while searching, so the query read here is the one the
                // user submitted; surrounding whitespace is not sent.
                val page = reader.searchAccount(account, query.trim(), cursor)
                // Keeps the first occurrence of each key, so a hit repeated on a later page keeps
                // its earlier place: [a, b] plus [b, c] gives [a, b, c]. Unique keys are also
                // needed by the LazyColumn below.
                hits = (hits + page.hits).distinctBy { it.key }
                failedFolders = (failedFolders + page.failedFolders).distinct()
                next = page.next
                // Set only on success, so a failed first search shows the error without the
                // no-matches text.
                hasSearched = true
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the coroutine ends properly when the scope is
                // cancelled, for example when the dialog leaves composition.
                throw cancelled
            } catch (_: Exception) {
                // Any other failure only raises the flag; hits from earlier pages stay visible.
                didFail = true
            } finally {
                // Runs on success, failure and cancellation, so the field and buttons are always
                // re-enabled.
                isSearching = false
            }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(tr("mail.close")) } },
        title = { Text(tr("mail.search")) },
        text = {
            Column(
                Modifier.fillMaxWidth().heightIn(max = 520.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(account.emailAddress, style = MaterialTheme.typography.labelMedium)
                OutlinedTextField(
                    query,
                    {
                        // Caps input at 1024 characters; each edit discards results and cursor so
                        // a load-more can't continue a page of another query.
                        query = it.take(1024)
                        hasSearched = false
                        next = null
                        hits = emptyList()
                        failedFolders = emptyList()
                        didFail = false
                    },
                    label = { Text(tr("mail.search")) },
                    singleLine = true,
                    enabled = !isSearching,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(tr("mail.search_server_hint"), style = MaterialTheme.typography.bodySmall)
                Button(
                    { search(false) },
                    enabled = !isSearching && query.isNotBlank(),
                ) { Text(tr("mail.search")) }
                if (isSearching) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (didFail) {
                    Text(
                        tr("mail.search_failed"),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                if (failedFolders.isNotEmpty()) {
                    Text(
                        tr(
                            "mail.search_partial",
                            "folders" to failedFolders.joinToString(),
                        ),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                if (hasSearched && !isSearching && hits.isEmpty()) {
                    Text(tr("mail.table_no_matches"))
                }
                if (hits.isNotEmpty()) {
                    AccountMailSearchResults(
                        hits,
                        onOpen,
                        Modifier.weight(1f, fill = false),
                    )
                }
                if (next != null) {
                    TextButton(
                        { search(true) },
                        enabled = !isSearching,
                    ) { Text(tr("mail.search_more")) }
                }
            }
        },
    )
}

@Composable
fun AccountMailSearchResults(
    hits: List<AccountMailSearchHit>,
    onOpen: (AccountMailSearchHit) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier.fillMaxWidth().heightIn(max = 360.dp),
    ) {
        // Keys keep item identity stable as pages are appended.
        items(hits, key = { it.key }) {
            AccountMailSearchResultItem(it, onOpen)
        }
    }
}
