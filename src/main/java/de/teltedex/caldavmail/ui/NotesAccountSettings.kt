/*
 * Compose UI that loads the per-account notes availability from the preferences store and lets the
 * user switch it on or off for each note reminder account. A private state holder reads the store
 * inside a LaunchedEffect keyed on the store and a revision flow, and produces either a loaded
 * value or a failure flag. The public helpers and the settings screen all read from that holder.
 * Toggling a row launches a coroutine that re-reads the stored value, changes one account and
 * saves the result, while a saving flag disables every checkbox until that write ends.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.NotesAccountAvailability
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.loadNotesAccountAvailability
import de.teltedex.caldavmail.domain.notesAccountAvailabilityChanges
import de.teltedex.caldavmail.domain.saveNotesAccountAvailability

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
private fun rememberNotesAccountAvailabilityState(): NotesAccountAvailabilityState {
    // Remembered so that the effect key below stays stable across recompositions and does not
    // restart the load each frame.
    val store = remember { defaultPreferencesStore() }
    // Reload when the store or the availability revision changes.
    val revision by notesAccountAvailabilityChanges.collectAsState()
    var state by remember { mutableStateOf(NotesAccountAvailabilityState()) }
    // A new store or revision cancels any load still running and starts a fresh one. The state is
    // only assigned here, so the screen picks up a save only when the revision flow emits.
    LaunchedEffect(store, revision) {
        try {
            state = NotesAccountAvailabilityState(value = store.loadNotesAccountAvailability())
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a superseded load ends quietly instead of being
            // shown as a read failure.
            throw e
        } catch (_: Exception) {
            // Report a failed read as a load error.
            state = NotesAccountAvailabilityState(failed = true)
        }
    }
    return state
}

/** Current note availability, or null until it has been loaded. */
@Composable
fun rememberNotesAccountAvailability(): NotesAccountAvailability? =
    rememberNotesAccountAvailabilityState().value

/**
 * The note reminder accounts filtered by the given availability, or an empty map
 * while it is null; recomputed only when either input does.
 */
@Composable
fun rememberAvailableNoteAccounts(
    accounts: List<AccountDraft>,
    availability: NotesAccountAvailability?,
): Map<String, String> = remember(accounts, availability) {
    // Until availability has loaded, the result is an empty map, so callers list no accounts
    // rather than guessing.
    availability?.filterAccounts(noteReminderAccounts(accounts)) ?: emptyMap()
}

@Composable
fun NotesAccountSettings(accounts: List<AccountDraft>) {
    val store = remember { defaultPreferencesStore() }
    val scope = rememberCoroutineScope()
    val availabilityState = rememberNotesAccountAvailabilityState()
    // Only a loaded value may be shown or written back.
    val availability = availabilityState.value
    // Recomputed only when the account list changes, not when availability or the saving state
    // changes.
    val mailAccounts = remember(accounts) { noteReminderAccounts(accounts) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }
    SettingsDisclosure("settings.notes_account_assignment") {
        Column(Modifier.fillMaxWidth()) {
            Text(
                text = tr("settings.notes_account_help"),
                style = MaterialTheme.typography.bodySmall,
            )
            // One message covers both a failed save, tracked by error, and a failed load, tracked
            // by the holder.
            if (error || availabilityState.failed) {
                Text(
                    text = tr("settings.notes_account_error"),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // Loading is shown only while there is no value and no failure. After a failed load,
            // only the error remains.
            if (availability == null && !availabilityState.failed) {
                Text(
                    text = tr("common.loading"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // This can show alongside the loading text, because the account list does not depend
            // on availability.
            if (mailAccounts.isEmpty()) {
                Text(
                    text = tr("menu.no_accounts"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Checkboxes appear only once a value has loaded. After a failed load, no rows are
            // drawn.
            availability?.let { available ->
                mailAccounts.forEach { (accountKey, label) ->
                    val checked = available.isAvailable(accountKey)
                    NotesAccountCheckbox(
                        label = label,
                        checked = checked,
                        enabled = availability != null && !saving,
                        onChange = { isChecked ->
                            if (availability != null) {
                                // Setting saving disables every row, so this screen runs at most
                                // one write at a time.
                                saving = true
                                error = false
                                // Re-read before saving so the change applies to the latest stored value.
                                scope.launch {
                                    try {
                                        // Writes a fresh read with one account changed. For
                                        // example, if another writer enabled account B after this
                                        // screen loaded, turning off account A keeps B enabled.
                                        val next = store.loadNotesAccountAvailability()
                                            .withAvailable(accountKey, isChecked)
                                        store.saveNotesAccountAvailability(next)
                                    } catch (e: CancellationException) {
                                        throw e
                                    } catch (_: Exception) {
                                        error = true
                                    } finally {
                                        // Runs on success, failure and cancellation, so the rows
                                        // never stay disabled after the coroutine ends.
                                        saving = false
                                    }
                                }
                            }
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun NotesAccountCheckbox(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // The whole row is the toggle target, so tapping the label flips the value just as tapping the
    // box does.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Checkbox,
                onValueChange = onChange,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The row owns the interaction and accessibility state; the indicator must
        // not intercept either one.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
        )
        Text(text = label)
    }
}
