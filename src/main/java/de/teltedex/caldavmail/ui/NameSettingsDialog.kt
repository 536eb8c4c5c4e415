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
 * Asks for a new name (renaming a book, ...): [onConfirm] gets the trimmed name and is offered only
 * for a name that is not blank; the caller closes the dialog once its change went through.
 */
@Composable
fun NameSettingsDialog(
    title: String,
    initialName: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    var name by remember(initialName) { mutableStateOf(initialName) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(name, { name = it }, label = { Text(tr("contacts.name")) }, singleLine = true) },
        confirmButton = {
            TextButton(onClick = { onConfirm(name.trim()) }, enabled = name.isNotBlank()) { Text(tr("button.save")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("button.cancel")) } },
    )
}
