/*
 * Renders the resolution buttons for one hosted DAV conflict and runs the chosen action in a
 * coroutine. Selections, confirmation flags, copy source, busy flag and last error live in
 * remembered Compose state. The resolve buttons pass the selected contact, calendar or team
 * conflict to its suspend callback through run, which clears that state on success and then
 * refreshes. The caller's blocked, stale, moved and collision flags only disable or hide buttons.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.MorgaDavConflictResolution
import de.teltedex.caldavmail.domain.MorgaDavCopySource
import de.teltedex.caldavmail.domain.MorgaDavTeamConflict
import kotlinx.coroutines.launch

@Composable
private fun HostedDavActorConflictControls(
    localCopyTarget: String?,
    davCopyTarget: String?,
    blocked: Boolean,
    stale: Boolean,
    canDiscardLocal: Boolean,
    canDiscard: Boolean,
    moved: Boolean,
    collision: Boolean,
    onContact: suspend (MorgaContactsDejaVuContact, MorgaDavConflictResolution) -> Unit,
    onCalendar: suspend (MorgaContactsDejaVuCalendar, MorgaDavConflictResolution) -> Unit,
    onTeam: (suspend (MorgaDavTeamConflict, MorgaDavConflictResolution) -> Unit)?,
    onRefresh: suspend () -> Unit
) {
    // Holds the message of the last failed action; run clears it before each new attempt.
    var error by remember { mutableStateOf<String?>(null) }
    var working by remember { mutableStateOf(false) }
    var confirmDiscard by remember { mutableStateOf(false) }
    var confirmLocalDiscard by remember { mutableStateOf(false) }
    var copySource by remember { mutableStateOf<MorgaDavCopySource?>(null) }
    var contact by remember { mutableStateOf<MorgaContactsDejaVuContact?>(null) }
    var calendar by remember { mutableStateOf<MorgaContactsDejaVuCalendar?>(null) }
    var team by remember { mutableStateOf<MorgaDavTeamConflict?>(null) }
    // Coroutines launched from this scope are cancelled when the composable leaves the
    // composition.
    val scope = rememberCoroutineScope()

    // Runs an action in the background and resets the conflict selection once it succeeds.
    fun run(refresh: Boolean = false, action: suspend () -> Unit) {
        // Nothing is launched while blocked, whichever button made the call.
        if (blocked) return
        scope.launch {
            working = true
            error = null
            try {
                action()
                contact = null
                calendar = null
                team = null
                confirmDiscard = false
                confirmLocalDiscard = false
                copySource = null
                // Refresh runs only after a successful action and after the reset; an exception
                // from onRefresh is caught below just like one from the action.
                if (refresh) onRefresh()
            } catch (e: Exception) {
                error = e.message
            } finally {
                working = false
            }
        }
    }

    Column {
        // The copy and discard buttons only record a source or a confirmation request; none of
        // them calls a callback here.
        if (localCopyTarget != null) TextButton(onClick = { copySource = MorgaDavCopySource.LOCAL }, enabled = !blocked && !stale) { Text(tr("hosted_dav.copy_local")) }
        if (davCopyTarget != null) TextButton(onClick = { copySource = MorgaDavCopySource.DAV }, enabled = !blocked && !stale) { Text(tr("hosted_dav.copy_dav")) }
        if (canDiscardLocal) TextButton(onClick = { confirmLocalDiscard = true }, enabled = !blocked && !stale) { Text(tr("hosted_dav.discard_local")) }
        if (canDiscard) TextButton(onClick = { confirmDiscard = true }, enabled = !blocked && !stale) { Text(tr("hosted_dav.discard_remote")) }
        if (!moved) listOf("contacts.keep_local" to MorgaDavConflictResolution.LOCAL, "hosted_dav.use_remote" to MorgaDavConflictResolution.REMOTE).forEach { (label, choice) ->
            TextButton(
                onClick = {
                    run(true) {
                        // The first non-null selection wins: with contact null and calendar set,
                        // only onCalendar runs and any team selection is ignored. With nothing
                        // selected, the action does nothing, but run still resets state and
                        // refreshes.
                        contact?.let { onContact(it, choice) }
                            ?: calendar?.let { onCalendar(it, choice) }
                            ?: team?.let { onTeam?.invoke(it, choice) }
                    }
                },
                enabled = !blocked && !stale && !collision && !moved && (team == null || onTeam != null)
            ) { Text(tr(label)) }
        }
        // No refresh flag, since the action is onRefresh itself; this button stays enabled while
        // stale.
        TextButton(onClick = { run { onRefresh() } }, enabled = !blocked) { Text(tr("hosted_dav.refresh")) }
    }
}
