package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.ConnectionCheckState

/**
 * The outcome of one service's connection test (label e.g. "CalDAV"), shown as the tester
 * reported it, so a failure names the server's answer and its status code.
 */
@Composable
fun ConnectionResultCard(label: String, state: ConnectionCheckState) {
    Card(Modifier.fillMaxWidth()) {
        Text(
            listOfNotNull(if (state.success) "$label ✓" else "$label ✗", state.statusCode?.toString(), state.detail.ifBlank { null })
                .joinToString(" · "),
            Modifier.padding(12.dp),
            color = if (state.success) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error,
        )
    }
}
