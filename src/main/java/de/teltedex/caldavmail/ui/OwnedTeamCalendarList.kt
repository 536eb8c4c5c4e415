package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarFeed
import de.teltedex.caldavmail.domain.TeamCalendarRole
import de.teltedex.caldavmail.domain.TeamCalendarSharing
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import kotlinx.coroutines.launch

/**
 * The calendar settings' own team calendars: [TeamCalendarCreation], and for each calendar its eye
 * (the shown calendars the workspace reads take its "team-calendar:" id) and its members, with a
 * share by address and role. The cloud answers only for a signed-in account with an unlocked vault,
 * so until then the list stays empty with the cloud's reason shown.
 */
@Composable
internal fun OwnedTeamCalendarList() {
    val controller = remember { defaultMorgaCloudController() }
    val store = remember { defaultPreferencesStore() }
    val scope = rememberCoroutineScope()
    var reload by remember { mutableIntStateOf(0) }
    var calendars by remember { mutableStateOf<List<TeamCalendarFeed>?>(null) }
    var shown by remember { mutableStateOf(emptyList<String>()) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(reload) {
        shown = runCatching { store.load().selectedCalendarIds }.getOrDefault(emptyList())
        runCatching { controller.readTeamCalendars().filter { it.kind == "team" && it.role == "owner" } }
            .onSuccess { calendars = it; error = null }
            .onFailure { error = it.safeUiError() }
    }
    Text(tr("team_calendar.owned_title"), fontWeight = FontWeight.Bold)
    TeamCalendarCreation(controller, calendars != null) { reload++ }
    calendars?.forEach { calendar ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(teamCalendarName(calendar), Modifier.weight(1f))
            CalendarVisibilityButton(calendar.isVisible(shown), { visible ->
                scope.launch {
                    runCatching {
                        val loaded = store.load()
                        val ids = loaded.selectedCalendarIds - calendar.sourceId + listOfNotNull(calendar.sourceId.takeIf { visible })
                        store.save(loaded.copy(selectedCalendarIds = ids))
                        shown = ids
                    }.onFailure { error = it.safeUiError() }
                }
            })
        }
        TeamCalendarMembers(controller, calendar)
    }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

/** The members of one owned team calendar and the share with one more, by address and role. */
@Composable
private fun TeamCalendarMembers(controller: MorgaCloudController, calendar: TeamCalendarFeed) {
    val scope = rememberCoroutineScope()
    var sharing by remember(calendar.id) { mutableStateOf<TeamCalendarSharing?>(null) }
    var address by remember(calendar.id) { mutableStateOf("") }
    var role by remember(calendar.id) { mutableStateOf(TeamCalendarRole.EDITOR) }
    var busy by remember(calendar.id) { mutableStateOf(false) }
    var error by remember(calendar.id) { mutableStateOf<String?>(null) }
    LaunchedEffect(calendar.id) {
        runCatching { controller.teamCalendarSharing(calendar.id) }.onSuccess { sharing = it }.onFailure { error = it.safeUiError() }
    }
    Column {
        sharing?.members?.takeIf { it.isNotEmpty() }?.let { members ->
            Text(tr("team_calendar.recipients"), style = MaterialTheme.typography.labelMedium)
            members.forEach { Text("${it.name.ifBlank { it.email }} · ${teamCalendarRoleLabel(it.role)}") }
        }
        OutlinedTextField(
            address,
            { address = it.trim() },
            Modifier.fillMaxWidth(),
            label = { Text(tr("team_calendar.share_address")) },
            singleLine = true,
        )
        Row {
            TeamCalendarRole.entries.forEach { choice ->
                TextButton(onClick = { role = choice }) {
                    Text(teamCalendarRoleLabel(choice), fontWeight = if (choice == role) FontWeight.Bold else null)
                }
            }
        }
        OutlinedButton(onClick = {
            busy = true
            error = null
            scope.launch {
                runCatching { controller.shareTeamCalendarByAddress(calendar.id, address, "", role, null) }
                    .onSuccess { sharing = it; address = "" }
                    .onFailure { error = it.safeUiError() }
                busy = false
            }
        }, enabled = !busy && '@' in address) { Text(tr("team_calendar.share")) }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
