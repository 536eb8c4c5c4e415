/*
 * Searches places by name in a dialog and turns the user's pick into a ContactTimeZoneChoice. The
 * button holds only the open flag. The dialog owns the query, the busy, attempted and failed
 * flags, and the result list, and runs the gateway search in a coroutine. The stateless content
 * composable draws that state and reports edits, searches and picks back through callbacks. A pick
 * runs the caller's onSelect before the dialog closes.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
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
import de.teltedex.caldavmail.domain.ContactTimeZoneChoice
import de.teltedex.caldavmail.domain.PlaceTimeZoneCandidate
import de.teltedex.caldavmail.domain.currentMorgaEpochMillis
import de.teltedex.caldavmail.domain.defaultPlaceTimeZoneGateway
import kotlinx.coroutines.launch

@Composable
fun PlaceTimeZoneSearchButton(
    enabled: Boolean,
    onSelect: (ContactTimeZoneChoice) -> Unit,
) {
    // Both dismissal and selection set this back to false, which removes the dialog from
    // composition and drops all of its remembered search state, so reopening starts empty.
    var open by remember { mutableStateOf(false) }
    TextButton(onClick = { open = true }, enabled = enabled) { Text(tr("places.button")) }
    if (open) {
        PlaceTimeZoneDialog(
            enabled = enabled,
            onDismiss = { open = false },
            onSelect = {
                onSelect(it)
                open = false
            },
        )
    }
}

@Composable
private fun PlaceTimeZoneDialog(
    enabled: Boolean,
    onDismiss: () -> Unit,
    onSelect: (ContactTimeZoneChoice) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // One gateway is created for each time the dialog enters composition and is reused for every
    // search while the dialog stays open.
    val gateway = remember { defaultPlaceTimeZoneGateway() }
    var query by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var attempted by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    var places by remember { mutableStateOf<List<PlaceTimeZoneCandidate>>(emptyList()) }
    // Editing the query clears results and both status flags, so old results or messages never sit
    // under a changed query. Cancel and an outside tap both end in onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(tr("common.cancel")) } },
        title = { Text(tr("places.title")) },
        text = {
            PlaceTimeZoneSearchContent(
                query = query, onQuery = {
                    query = it
                    attempted = false
                    failed = false
                    places = emptyList()
                },
                enabled = enabled, busy = busy, attempted = attempted, failed = failed,
                places = places,
                onSearch = {
                    busy = true
                    failed = false
                    places = emptyList()
                    val requestedQuery = query.trim()
                    scope.launch {
                        // The trimmed query is captured before launch, so typing during the
                        // request cannot change what is searched. Any exception becomes failed =
                        // true and leaves places empty.
                        runCatching { gateway.search(requestedQuery) }
                            .onSuccess { places = it }
                            .onFailure { failed = true }
                        // These run after success or failure alike: the controls re-enable, and
                        // attempted lets the empty-result message appear.
                        busy = false
                        attempted = true
                    }
                },
                onSelect = onSelect,
            )
        },
    )
}

@Composable
fun PlaceTimeZoneSearchContent(
    query: String, onQuery: (String) -> Unit, enabled: Boolean, busy: Boolean,
    attempted: Boolean, failed: Boolean, places: List<PlaceTimeZoneCandidate>,
    onSearch: () -> Unit, onSelect: (ContactTimeZoneChoice) -> Unit,
) {
    // Both values are read once here and passed to every item. now stays fixed for as long as this
    // content remains composed.
    val language = LocalMorgaI18n.current.language.code
    val now = remember { currentMorgaEpochMillis() }
    Column(
        Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(tr("places.help"), style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(value = query, onValueChange = onQuery, modifier = Modifier.fillMaxWidth(),
            enabled = enabled && !busy, label = { Text(tr("places.query")) }, singleLine = true)
        val clean = query.trim()
        // Searching is allowed only when the trimmed query has 3 to 100 characters. For example, "
        // ab " trims to "ab", 2 characters, so the button stays disabled.
        TextButton(onClick = onSearch, enabled = enabled && !busy && clean.length in 3..100) {
            Text(tr("places.search"))
        }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The failure message wins over the empty message. The empty message needs a finished
        // search, so it never shows while busy or after the query is edited.
        when {
            failed -> Text(tr("places.search_failed"), color = MaterialTheme.colorScheme.error)
            attempted && !busy && places.isEmpty() -> Text(tr("places.empty"), style = MaterialTheme.typography.bodySmall)
        }
        if (places.isNotEmpty()) {
            Text(tr("places.choose"), style = MaterialTheme.typography.bodySmall)
            // A lazy list inside a vertically scrolling column needs a bounded height, which this
            // cap gives. Keys come from place ids, so ids must be unique within one result list.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
                items(places, key = { it.id }) { place ->
                    PlaceTimeZoneItem(place, language, now, enabled, busy, onSelect)
                }
            }
        }
        Text(tr("places.attribution"), style = MaterialTheme.typography.bodySmall)
    }
}
