package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** What an alphabetical contact list shows while it has no entry at all. */
@Composable
internal fun emptyListContent() {
    Text(
        tr("contacts.empty"),
        Modifier.padding(16.dp),
        style = MaterialTheme.typography.bodyMedium,
    )
}
