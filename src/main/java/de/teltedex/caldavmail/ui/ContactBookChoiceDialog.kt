package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Picks one of [books] by its label from [labels] (keyed by [BookSelection.key]); the contact
 * source settings use it for a source's target and for a migration's target.
 */
@Composable
internal fun ContactBookChoiceDialog(
    title: String,
    books: List<BookSelection>,
    labels: Map<String, String>,
    onDismiss: () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
    onChosen: (BookSelection) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(tr("common.cancel")) } },
        dismissButton = dismissButton,
        title = { Text(title) },
        text = {
            Column {
                books.forEach { book ->
                    TextButton(onClick = { onChosen(book) }) { Text(labels[book.key] ?: book.book.name) }
                }
            }
        },
    )
}
