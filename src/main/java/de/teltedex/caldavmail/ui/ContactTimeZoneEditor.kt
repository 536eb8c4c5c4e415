/*
 * Builds the editor for a contact's time zone field. It offers a type menu, a single-line value
 * field, a preview of the resolved zone for text values and a dialog for picking a zone. Every
 * edit leaves through onChange as a new copy of the field. The composable itself keeps only the
 * menu and dialog open flags and the search query. Zones are loaded in the background only while
 * the dialog is shown, then filtered and listed by ContactTimeZoneChoices.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.ContactTimeZoneChoice
import de.teltedex.caldavmail.domain.VCardContactField
import de.teltedex.caldavmail.domain.contactTimeZone
import de.teltedex.caldavmail.domain.contactTimeZoneValueType
import de.teltedex.caldavmail.domain.currentMorgaEpochMillis
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun ContactTimeZoneEditor(
    field: VCardContactField,
    legacy: Boolean,
    enabled: Boolean,
    onChange: (VCardContactField) -> Unit,
) {
    val language = LocalMorgaI18n.current.language.code
    // Captured once and remembered, so the preview and the dialog compute offsets for the same
    // instant, and recomposition never changes it or restarts the zone load keyed on it.
    val now = remember { currentMorgaEpochMillis() }
    val type = contactTimeZoneValueType(field, legacy)
    // Requires exactly one value list holding exactly one string; single() throws on an empty or
    // longer list.
    val value = field.values.single().single()
    var typesOpen by remember { mutableStateOf(false) }
    var zonesOpen by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(onClick = { typesOpen = true }, enabled = enabled) {
                // The raw type is passed as the "type" argument next to its label key, which is
                // contacts.zone_type_unknown for anything outside the three known types.
                Text(tr(typeLabelKey(type), "type" to type))
            }
            // Legacy fields get only text and utc-offset. Picking an option changes only
            // editedTimeZoneValueType and keeps the current value as it is.
            DropdownMenu(expanded = typesOpen, onDismissRequest = { typesOpen = false }) {
                (if (legacy) listOf("text", "utc-offset") else listOf("text", "utc-offset", "uri")).forEach { option ->
                    DropdownMenuItem(
                        text = { Text(tr(typeLabelKey(option))) },
                        onClick = {
                            onChange(field.copy(editedTimeZoneValueType = option))
                            typesOpen = false
                        },
                    )
                }
            }
        }
        // Each keystroke replaces value list 0 with the typed string. The hint below follows the
        // current type and, for offsets, the legacy flag.
        OutlinedTextField(
            value = value,
            onValueChange = { onChange(field.withValues(0, listOf(it))) },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            singleLine = true,
            label = { Text(tr("contacts.zone_value")) },
            supportingText = {
                Text(
                    tr(when (type) {
                        "utc-offset" -> if (legacy) "contacts.zone_offset_legacy_hint" else "contacts.zone_offset_hint"
                        "uri" -> "contacts.zone_uri_hint"
                        else -> "contacts.zone_text_hint"
                    }),
                )
            },
        )
        if (type == "text") {
            // The lookup reruns only when the value or language changes. A non-blank value that
            // resolves to null shows the unknown message, and a blank value shows nothing.
            val selected = remember(value, language) { contactTimeZone(value, language, now) }
            if (value.isNotBlank()) {
                val text = selected?.let {
                    tr("contacts.zone_current_offset", "name" to it.label, "offset" to it.offset)
                } ?: tr("contacts.zone_unknown")
                Text(text, style = MaterialTheme.typography.bodySmall)
            }
        }
        TextButton(onClick = { zonesOpen = true }, enabled = enabled) { Text(tr("contacts.zone_pick")) }
    }
    if (zonesOpen) {
        // Starts as null, which the choices list shows as loading. It loads on Dispatchers.Default
        // and is cancelled when the dialog leaves composition.
        val zones by produceState<List<ContactTimeZoneChoice>?>(null, language, now) {
            this.value = withContext(Dispatchers.Default) { loadContactTimeZones(language, now) }
        }
        // Remembered inside the if block, so the search text resets each time the dialog opens.
        var query by remember { mutableStateOf("") }
        // Selecting a zone forces the type to text, replaces all values with the zone id and
        // closes the dialog.
        AlertDialog(
            onDismissRequest = { zonesOpen = false },
            confirmButton = { TextButton(onClick = { zonesOpen = false }) { Text(tr("common.ok")) } },
            title = { Text(tr("contacts.zone_pick")) },
            text = {
                ContactTimeZoneChoices(
                    zones = zones,
                    query = query,
                    onQuery = { query = it },
                    enabled = enabled,
                    onSelect = {
                        onChange(field.copy(editedTimeZoneValueType = "text", values = listOf(listOf(it.id))))
                        zonesOpen = false
                    },
                )
            },
        )
    }
}

private fun typeLabelKey(type: String): String = when (type) {
    "text" -> "contacts.zone_type_text"
    "uri" -> "contacts.zone_type_uri"
    "utc-offset" -> "contacts.zone_type_offset"
    else -> "contacts.zone_type_unknown"
}

/**
 * Passing null for zones means they are still loading; the search field, hint and place search
 * stay usable meanwhile.
 */
@Composable
internal fun ContactTimeZoneChoices(
    zones: List<ContactTimeZoneChoice>?,
    query: String,
    onQuery: (String) -> Unit,
    enabled: Boolean,
    hintKey: String = "contacts.zone_offline_hint",
    onSelect: (ContactTimeZoneChoice) -> Unit,
) {
    val filtered = remember(zones, query) {
        // Matches the trimmed query against id or label, ignoring case. A blank query keeps every
        // zone because contains("") is true, and null zones stay null.
        zones?.filter { it.id.contains(query.trim(), true) || it.label.contains(query.trim(), true) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = query,
            onValueChange = onQuery,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text(tr("common.search")) },
        )
        Text(tr(hintKey), style = MaterialTheme.typography.bodySmall)
        // Nothing is drawn here when matches exist; they appear only in the list below.
        when {
            filtered == null -> LinearProgressIndicator(Modifier.fillMaxWidth())
            filtered.isEmpty() -> Text(tr("contacts.zone_no_match"))
        }
        // The place search is offered in every state, including loading and no match, and reports
        // through the same onSelect.
        PlaceTimeZoneSearchButton(enabled, onSelect)
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
            val rows = filtered.orEmpty()
            // Rows are keyed by id, so ids must be unique within the list or LazyColumn throws.
            items(rows, key = { it.id }) { zone ->
                ContactTimeZoneChoiceItem(zone, onSelect, enabled)
            }
        }
    }
}
