/*
 * Shows a confirmation dialog for discarding a hosted DAV conflict copy, either the local copy or
 * the moved remote one, depending on which of two confirmation flags is set. All dialog state
 * lives in remembered Compose state. The confirm button hands that state and the chosen discard
 * callbacks to run, and dismissing goes through cancelConfirmation with both flags.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp

@Composable
fun HostedDavActorConflictControls(
    stale: Boolean,
    blocked: Boolean,
    canDiscard: Boolean,
    canDiscardLocal: Boolean,
    onRefresh: suspend () -> Unit,
    onDiscardLocalContact: suspend (ContactWithStorage) -> Unit,
    onDiscardLocalCalendar: suspend (EventWithStorage) -> Unit,
    onDiscardContact: suspend (ContactWithStorage) -> Unit,
    onDiscardCalendar: suspend (EventWithStorage) -> Unit,
) {
    // Tied to this composition; handed to run along with the suspend callbacks.
    val scope = rememberCoroutineScope()
    val working = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Contact and calendar are independent, and the confirm action calls a discard callback only
    // for each non-null one, so when both are null no callback is called.
    val contact = remember { mutableStateOf<ContactWithStorage?>(null) }
    val calendar = remember { mutableStateOf<EventWithStorage?>(null) }
    val team = remember { mutableStateOf<List<TeamMember>>(emptyList()) }
    val copySource = remember { mutableStateOf<DavServerRow?>(null) }
    val confirmDiscard = remember { mutableStateOf(false) }
    val confirmLocalDiscard = remember { mutableStateOf(false) }

    // Asks before discarding either the local copy or the moved remote copy.
    if (confirmDiscard.value || confirmLocalDiscard.value) {
        // Confirm is disabled while blocked or stale, and otherwise follows canDiscardLocal or
        // canDiscard for the active mode; for example, stale=true disables it even when both can
        // flags are true. Cancel is disabled only while blocked.
        AlertDialog(
            onDismissRequest = { cancelConfirmation(confirmDiscard, confirmLocalDiscard) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Drawn only when an error message is present.
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    if (stale) Text(tr("calendar_core.changed"), color = MaterialTheme.colorScheme.error)
                    // When both flags are true, the local flag wins, matching the branch chosen on
                    // confirm.
                    Text(tr(if (confirmLocalDiscard.value) "hosted_dav.discard_local_help" else "hosted_dav.discard_moved_help"))
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    run(blocked, scope, working, error, onRefresh, contact, calendar, team, confirmDiscard, confirmLocalDiscard, copySource, true) {
                        // Checked first, so if both flags are set, only the local discard
                        // callbacks run.
                        if (confirmLocalDiscard.value) {
                            contact.value?.let { onDiscardLocalContact(it) }
                            calendar.value?.let { onDiscardLocalCalendar(it) }
                        } else {
                            contact.value?.let { onDiscardContact(it) }
                            calendar.value?.let { onDiscardCalendar(it) }
                        }
                    }
                }, enabled = !blocked && !stale && if (confirmLocalDiscard.value) canDiscardLocal else canDiscard) { Text(tr(if (confirmLocalDiscard.value) "hosted_dav.discard_local" else "hosted_dav.discard_moved_confirm")) }
            },
            dismissButton = {
                TextButton(onClick = { cancelConfirmation(confirmDiscard, confirmLocalDiscard) }, enabled = !blocked) { Text(tr("actions.cancel")) }
            },
        )
    }
}
