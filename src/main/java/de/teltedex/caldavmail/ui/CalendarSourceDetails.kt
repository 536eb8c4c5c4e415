package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * Below a calendar's name: its account, the own name this device shows for it, and the rename.
 * The own name stays on this device ([onActiveNameChanged], an empty one goes back to the
 * calendar's name); [onRename], given only where the calendar itself may be renamed, renames it
 * for everyone who sees it.
 */
@Composable
internal fun CalendarSourceDetails(
    source: String,
    account: String,
    currentName: String,
    onRename: ((String) -> Unit)?,
    enabled: Boolean,
    onActiveNameChanged: (String) -> Unit,
) {
    var editing by remember(source) { mutableStateOf(false) }
    var name by remember(source, currentName) { mutableStateOf(currentName.ifEmpty { source }) }
    if (account.isNotBlank()) Text(account, style = MaterialTheme.typography.bodySmall)
    if (currentName.isNotEmpty() && currentName != source) Text(currentName, style = MaterialTheme.typography.bodySmall)
    if (!editing) {
        TextButton(onClick = { editing = true }, enabled = enabled) { Text(tr("button.rename")) }
        return
    }
    OutlinedTextField(
        name,
        { if ('\n' !in it) name = it },
        Modifier.fillMaxWidth(),
        label = { Text(tr("calendar.own_name")) },
        singleLine = true,
    )
    Row {
        TextButton(onClick = {
            onActiveNameChanged(name.trim().takeIf { it != source }.orEmpty())
            editing = false
        }, enabled = enabled) { Text(tr("common.save")) }
        onRename?.let { rename ->
            TextButton(onClick = {
                rename(name.trim())
                editing = false
            }, enabled = enabled && name.isNotBlank() && name.trim() != source) { Text(tr("team_calendar.rename_calendar")) }
        }
    }
}
