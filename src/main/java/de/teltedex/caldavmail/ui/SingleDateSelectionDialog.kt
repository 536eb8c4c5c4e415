package de.teltedex.caldavmail.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * One date typed as calendarInputDate writes it; the caller parses the text, so a date it cannot
 * read is its to refuse.
 */
@Composable
internal fun SingleDateSelectionDialog(
    initialDate: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    var date by remember(initialDate) { mutableStateOf(initialDate) }
    AlertDialog(
        onDismissRequest = onDismiss,
        text = { OutlinedTextField(date, { date = it.take(10) }, singleLine = true) },
        confirmButton = { TextButton({ onSelect(date) }) { Text(confirmLabel) } },
        dismissButton = { TextButton(onDismiss) { Text(tr("common.cancel")) } },
    )
}
