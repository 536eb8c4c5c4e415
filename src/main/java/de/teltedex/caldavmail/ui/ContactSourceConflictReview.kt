package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Lists contact conflicts of a book with its source or the device copy, one row each. The choices
 * are suspend actions because they write through the device bridge; the caller reports busy
 * state, so every button waits while [busy].
 */
@Composable
fun ContactSourceConflictReview(
    targets: List<ContactSourceConflictTarget>,
    busy: Boolean,
    keepSaved: suspend (ContactSourceConflictTarget) -> Unit,
    choosePrimary: suspend (ContactSourceConflictTarget, Boolean) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var error by remember { mutableStateOf<String?>(null) }
    // A failed choice stays listed and shows why, instead of ending the scope.
    fun run(choice: suspend () -> Unit) {
        error = null
        scope.launch {
            try {
                choice()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = safeUiError(e)
            }
        }
    }
    targets.forEach { target ->
        Column {
            Text(target.conflict.local?.displayName.orEmpty().ifBlank { target.conflict.id }, style = MaterialTheme.typography.bodyMedium)
            Row {
                TextButton(onClick = { run { keepSaved(target) } }, enabled = !busy) { Text(tr("contacts.keep_local")) }
                TextButton(onClick = { run { choosePrimary(target, true) } }, enabled = !busy) { Text(tr("contacts.use_remote")) }
                TextButton(onClick = { run { choosePrimary(target, false) } }, enabled = !busy) { Text(tr("contacts.sync_device")) }
            }
        }
    }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}
