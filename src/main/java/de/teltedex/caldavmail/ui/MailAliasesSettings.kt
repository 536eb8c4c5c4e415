/*
 * Lists the stored mail aliases with edit and remove buttons, and while an index sits in editing
 * it opens a dialog for one alias's address and signature. Every change reaches onChanged as a
 * function over the stored list and is matched by position. Saving runs in a coroutine: it reads
 * the signature through the editor snapshot, builds the alias, applies it, and closes the dialog
 * only if all of that succeeds. Otherwise the dialog stays open with a translated error. The
 * dialog's local state is remembered per index, so opening another alias starts fresh.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.MailAlias
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch

/**
 * Each side of the single @ is one or more characters other than whitespace, @, angle brackets,
 * comma, semicolon, colon or control characters. With matches the whole string must fit, so "a@b"
 * passes while "a@b@c" and "a b@c" fail.
 */
private val aliasAddress = Regex("[^\\s@<>,;:\\p{Cc}]+@[^\\s@<>,;:\\p{Cc}]+")

/**
 * [onChanged] gets each change as a step on the stored aliases, not as a new list: one built from
 * the shown [aliases] would drop an alias stored since they were drawn.
 */
@Composable
fun MailAliasesSettings(
    primaryAddress: String,
    aliases: List<MailAlias>,
    onChanged: ((List<MailAlias>) -> List<MailAlias>) -> Unit,
) {
    // Holds the alias index being edited, or null when no dialog is shown. -1 means a new alias,
    // which stays one when an alias stored meanwhile lengthens the list.
    var editing by remember { mutableStateOf<Int?>(null) }
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        aliases.forEachIndexed { index, alias ->
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(alias.address, modifier = Modifier.weight(1f))
                TextButton(onClick = { editing = index }) { Text("Bearbeiten") }
                // Removal is by position in the stored list, not by address. An index past the end
                // of the stored list removes nothing.
                TextButton(onClick = { onChanged { stored -> stored.filterIndexed { i, _ -> i != index } } }) {
                    Text("Entfernen")
                }
            }
        }
        TextButton(onClick = { editing = -1 }) { Text("+ Alias hinzufügen") }
    }

    // Returns from the composable when no dialog is open, so everything below runs only while an
    // alias is being edited or added.
    val index = editing ?: return
    val scope = rememberCoroutineScope()
    val editorSnapshot = remember(index) { MailEditorSnapshot() }
    val i18n = LocalMorgaI18n.current
    var aliasSaving by remember(index) { mutableStateOf(false) }
    var aliasError by remember(index) { mutableStateOf<String?>(null) }
    // For -1, getOrNull gives null and the field starts empty. The value is seeded only when index
    // changes, so later updates to aliases do not overwrite what the user typed.
    var address by remember(index) { mutableStateOf(aliases.getOrNull(index)?.address.orEmpty()) }
    // A blank stored HTML signature becomes null, which leaves only the plain text.
    var signature by remember(index) {
        val alias = aliases.getOrNull(index)
        mutableStateOf(
            MailEditorBody(
                text = alias?.signature.orEmpty(),
                html = alias?.signatureHtml?.takeIf(String::isNotBlank),
            )
        )
    }
    val trimmed = address.trim()
    // The entry at the edited index is skipped in the duplicate check, so an unchanged address
    // stays valid. For example, editing index 1 to "A@x" while index 0 holds "a@x" is rejected,
    // and so is any case variant of the primary address.
    val valid = trimmed.length <= 320 && aliasAddress.matches(trimmed) &&
        !trimmed.equals(primaryAddress.trim(), ignoreCase = true) &&
        aliases.withIndex().none { (current, item) ->
            current != index && item.address.equals(trimmed, ignoreCase = true)
        }
    // Tapping outside or pressing back does nothing while a save is running.
    AlertDialog(
        onDismissRequest = { if (!aliasSaving) editing = null },
        confirmButton = {
            TextButton(
                enabled = valid && !aliasSaving,
                onClick = {
                    aliasSaving = true
                    aliasError = null
                    val readAliasBody = editorSnapshot.read
                    scope.launch {
                        try {
                            // The snapshot's reader wins when present; when it is absent or
                            // returns null, the last signature reported through onChange is used.
                            val body = readAliasBody?.invoke() ?: signature
                            val alias = MailAlias(
                                address = trimmed,
                                signature = body.text,
                                signatureHtml = body.html.orEmpty(),
                            )
                            // For -1 the alias is appended. Otherwise it replaces whatever the
                            // stored list holds at the same position.
                            onChanged { stored ->
                                if (index < 0) stored + alias
                                else stored.mapIndexed { i, current -> if (i == index) alias else current }
                            }
                            editing = null
                        } catch (_: TimeoutCancellationException) {
                            // TimeoutCancellationException extends CancellationException, so it
                            // has to be caught before the rethrowing branch to become a
                            // user-facing error.
                            aliasError = i18n.text("account.signature_read_failed")
                        } catch (exception: CancellationException) {
                            // Other cancellations, such as the scope ending when the dialog leaves
                            // composition, must propagate rather than be shown as errors.
                            throw exception
                        } catch (_: Exception) {
                            // Any other failure, including one thrown by onChanged, keeps the
                            // dialog open with the same message.
                            aliasError = i18n.text("account.signature_read_failed")
                        } finally {
                            // This runs on every path, re-enabling the buttons and fields.
                            aliasSaving = false
                        }
                    }
                },
            ) { Text("Übernehmen") }
        },
        dismissButton = {
            TextButton(onClick = { editing = null }, enabled = !aliasSaving) { Text(tr("common.cancel")) }
        },
        title = { Text("Alias-Adresse") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The error outline appears only once something non-blank has been typed, so an
                // empty new alias is not flagged at once.
                OutlinedTextField(
                    value = address,
                    onValueChange = { address = it },
                    enabled = !aliasSaving,
                    label = { Text("E-Mail-Adresse") },
                    singleLine = true,
                    isError = address.isNotBlank() && !valid,
                )
                Text(tr("account.signature"), style = MaterialTheme.typography.labelMedium)
                SignatureTextEditor(
                    body = signature,
                    placeholder = tr("account.signature_hint"),
                    enabled = !aliasSaving,
                    onChange = { signature = it },
                    modifier = Modifier.fillMaxWidth().height(160.dp),
                    snapshot = editorSnapshot,
                )
                // Shows the error from the last save attempt. Starting the next save clears it.
                aliasError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
