/*
 * Checks whether a team calendar may be renamed, and shows a Compose form that creates a team
 * calendar through the controller. The form keeps the name, pending record id, busy flag and error
 * text in remembered state. A click launches the create call on the composition's scope. On
 * success it clears the id and name and passes the summary to onCreated. On failure it keeps the
 * id, shows the error message or a translated fallback, and labels the button as a retry.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarFeed
import de.teltedex.caldavmail.domain.TeamCalendarSummary
import de.teltedex.caldavmail.domain.getCalendarOriginalsEnabled
import de.teltedex.caldavmail.domain.newCalendarRecordId

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * True only when originals are enabled, the kind is "team", the role is "owner", the feed is
 * verified and ownerId is non-blank; the default argument reads the setting on every call.
 */
internal fun canRenameOwnedTeamCalendar(
    calendar: TeamCalendarFeed,
    originalsEnabled: Boolean = getCalendarOriginalsEnabled(),
): Boolean = originalsEnabled && calendar.kind == "team" && calendar.role == "owner" && !calendar.unverified && calendar.ownerId.isNotBlank()

@Composable
internal fun TeamCalendarCreation(
    controller: MorgaCloudController,
    enabled: Boolean,
    onCreated: (TeamCalendarSummary) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var pendingId by remember { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }
    val failedMessage = tr("team_calendar.calendars_failed")
    // An edit over 120 characters or containing a line break is dropped whole rather than
    // truncated, so the field keeps its previous text.
    OutlinedTextField(
        name,
        { if (it.length <= 120 && '\n' !in it && '\r' !in it) name = it },
        Modifier.fillMaxWidth(),
        enabled = enabled && !creating,
        label = { Text(tr("team_calendar.new_calendar_name")) },
        singleLine = true,
    )
    OutlinedButton({
        // The record id is kept until creation succeeds, so a retry reuses the same id.
        val current = pendingId ?: newCalendarRecordId().also { pendingId = it }
        // Setting this before launching disables the field and button at once, which blocks a
        // second concurrent create.
        creating = true
        failure = null
        scope.launch {
            try {
                val created = controller.createTeamCalendar(current, name)
                pendingId = null
                name = ""
                onCreated(created)
            } catch (error: CancellationException) {
                // Rethrowing lets the coroutine end on cancellation instead of showing it as a
                // failure.
                throw error
            } catch (error: Exception) {
                failure = error.message ?: failedMessage
            } finally {
                creating = false
            }
        }
    }, enabled = enabled && !creating && name.isNotBlank()) {
        Text(tr(if (pendingId == null) "team_calendar.create_calendar" else "team_calendar.retry_create"))
    }
    failure?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}
