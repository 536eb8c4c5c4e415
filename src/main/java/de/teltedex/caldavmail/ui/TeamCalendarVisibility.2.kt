/*
 * Shows the settings for team and shared calendars, loads them through the controller, and opens
 * sharing and colour dialogs on request. One LaunchedEffect reads the saved session and the
 * calendar list into state holders. With periodically set it repeats the read every 30 seconds.
 * The holders are passed as MutableState into the creation section and both row lists, so those
 * composables read and write the same calendars, busy flag, error and dialog targets. The calendar
 * list is split into an owned-publications disclosure and a manage disclosure by kind, role and
 * verification flags. The dialogs appear while sharingCalendar or colorTargetId is non-null.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarFeed
import de.teltedex.caldavmail.domain.TeamCalendarSummary
import de.teltedex.caldavmail.domain.morgaCloudSessionChanges
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

@Composable
fun TeamAndSharedCalendarSettings(
    controller: MorgaCloudController,
    favorites: List<String>,
    visible: List<String>,
    colors: Map<String, String>,
    publicationRevision: Int,
    onInvite: ((String) -> Unit)?,
    periodically: Boolean,
    onFavorite: (String, Boolean) -> Unit,
    onVisibility: (String, Boolean) -> Unit,
    onColor: (String, String) -> Unit,
    onGroupVisibility: (List<TeamCalendarFeed>, TeamCalendarFeed?, List<TeamCalendarFeed>) -> Unit,
) {
    val favoriteNames = rememberCalendarFavoriteNames()
    val nameScope = rememberCoroutineScope()
    val sessionRevision by morgaCloudSessionChanges.collectAsState()
    // Holders keyed on sessionRevision are rebuilt with their defaults when the session changes:
    // calendars go back to null, busy to true, and open dialogs and renames are dropped.
    val calendarsState = remember(sessionRevision) { mutableStateOf<List<TeamCalendarFeed>?>(null) }
    var calendars by calendarsState
    val busyState = remember(sessionRevision) { mutableStateOf(true) }
    var busy by busyState
    val signedOutState = remember(sessionRevision) { mutableStateOf(false) }
    var signedOut by signedOutState
    val errorState = remember(sessionRevision) { mutableStateOf<String?>(null) }
    var error by errorState
    val colorTargetIdState = remember(sessionRevision) { mutableStateOf<String?>(null) }
    var colorTargetId by colorTargetIdState
    val sharingCalendarState = remember(sessionRevision) { mutableStateOf<TeamCalendarFeed?>(null) }
    var sharingCalendar by sharingCalendarState
    // reload and sharingRevision are not keyed on the session, so their counts survive a sign-in
    // change; reload is an effect key, so incrementing it restarts loading.
    val reloadState = remember { mutableStateOf(0) }
    var reload by reloadState
    val sharingRevisionState = remember { mutableStateOf(0) }
    var sharingRevision by sharingRevisionState
    val renamingCalendarIdState = remember(sessionRevision) { mutableStateOf<String?>(null) }
    val renamingCalendarId by renamingCalendarIdState
    // A change to any key cancels the running loop and starts a new one, with first set back to
    // true.
    LaunchedEffect(controller, sessionRevision, reload, publicationRevision, periodically) {
        // Only the first load shows the busy state; periodic refreshes run quietly.
        var first = true
        while (true) {
            busy = first
            try {
                // With no saved session the calendar read is skipped and calendars becomes null.
                signedOut = controller.loadSavedSession() == null
                val loaded = if (signedOut) null else controller.readTeamCalendars()
                // If the effect was cancelled during the read, this throws before a stale list is
                // stored.
                ensureActive()
                calendars = loaded
                // The picker stays open only if a loaded calendar matches the target, is verified,
                // and is not a publication with the owner role; a null list counts as empty, so
                // signing out closes it.
                val selectedTarget = colorTargetId
                // Close the colour picker when its calendar group is gone.
                if ((loaded ?: emptyList()).none { calendar ->
                        calendar.visibilityId == selectedTarget && !calendar.unverified &&
                            (calendar.kind != "publication" || calendar.role != "owner")
                    }) {
                    colorTargetId = null
                }
                error = null
            } catch (cancelled: CancellationException) {
                // CancellationException is itself an Exception, so this clause must come first;
                // rethrowing ends the effect instead of showing cancellation as an error.
                throw cancelled
            } catch (failure: Exception) {
                // A failure that arrives after cancellation is not written to error.
                ensureActive()
                error = safeUiError(failure)
            } finally {
                // Runs on success, failure and cancellation, so the button is never left disabled
                // by a finished load.
                busy = false
            }
            // The loop stops once signed out or when periodic refresh is off; otherwise it waits
            // 30_000 ms, which is 30 seconds, and reloads quietly.
            if (signedOut || !periodically) break
            first = false
            delay(30_000L)
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The button stays disabled during a load or while a rename is open. A click bumps reload
        // to restart the effect and bumps sharingRevision as well.
        OutlinedButton(
            enabled = !busy && renamingCalendarId == null,
            onClick = {
                reload++
                sharingRevision++
            },
        ) {
            Text(tr(if (busy) "team_calendar.loading_calendars" else "team_calendar.refresh_calendars"))
        }
        if (signedOut) Text(tr("team_calendar.sign_in"))
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        teamCalendarCreationSection(
            controller, busyState, signedOutState, calendarsState, reloadState, visible, favorites, onGroupVisibility,
            publicationRevision, sharingCalendarState, onVisibility, onFavorite, colorTargetIdState, favoriteNames,
            renamingCalendarIdState, errorState, nameScope, sharingRevisionState,
        )

        SettingsDisclosure("team_calendar.owned_title") {
            // Owned rows are publications that are either device publications or have the owner
            // role.
            CalendarRows(
                visible, favorites, calendarsState, onGroupVisibility, busyState, publicationRevision, controller,
                sharingCalendarState, onVisibility, onFavorite, colorTargetIdState, favoriteNames,
                renamingCalendarIdState, errorState, nameScope, sharingRevisionState,
                (calendars ?: emptyList()).filter { calendar ->
                    calendar.kind == "publication" && (calendar.isDevicePublication || calendar.role == "owner")
                },
            )
        }
        SettingsDisclosure("team_calendar.manage_title") {
            manageCalendarSection(
                visible, favorites, calendarsState, onGroupVisibility, busyState, publicationRevision, controller,
                sharingCalendarState, onVisibility, onFavorite, colorTargetIdState, favoriteNames,
                renamingCalendarIdState, errorState, nameScope, sharingRevisionState,
            )
        }
    }

    // Any publication gets token management. Token permissions are enabled only for publications
    // that are not device publications. Grant permissions are disabled when isOwnMorgaPublication
    // is set. Dismissing clears sharingCalendar, which removes the dialog.
    sharingCalendar?.let { calendar ->
        val ownedPublication = calendar.kind == "publication"
        val localSharingPublication = ownedPublication && !calendar.isDevicePublication
        TeamCalendarSharingDialog(
            controller = controller,
            calendar = TeamCalendarSummary(calendar.id, teamCalendarName(calendar), false, calendar.kind),
            manageTokens = ownedPublication,
            grantPermissionsEnabled = !calendar.isOwnMorgaPublication,
            tokenPermissionsEnabled = localSharingPublication,
            onSharingChanged = { sharingRevision++ },
            onInvite = onInvite,
            onDismiss = { sharingCalendar = null },
        )
    }

    // The picker is drawn only while the target group still has verified calendars. Its initial
    // colour is the stored entry in colors, falling back to the colour derived from the target id.
    // Picking reports the colour through onColor before closing.
    colorTargetId?.let { target ->
        val group = (calendars ?: emptyList()).filter { it.visibilityId == target && !it.unverified }
        if (group.isNotEmpty()) {
            CalendarColorPickerDialog(
                calendarName = teamCalendarGroupName(group),
                initialColor = colors[target] ?: calendarColorHex(calendarColor(target)),
                defaultColor = calendarColorHex(calendarColor(target)),
                onDismiss = { colorTargetId = null },
                onPick = { colorHex ->
                    onColor(target, colorHex)
                    colorTargetId = null
                },
            )
        }
    }
}

@Composable
private fun manageCalendarSection(
    visible: List<String>,
    favorites: List<String>,
    calendars: MutableState<List<TeamCalendarFeed>?>,
    onGroupVisibility: (List<TeamCalendarFeed>, TeamCalendarFeed?, List<TeamCalendarFeed>) -> Unit,
    busy: MutableState<Boolean>,
    publicationRevision: Int,
    controller: MorgaCloudController,
    sharingCalendar: MutableState<TeamCalendarFeed?>,
    onVisibility: (String, Boolean) -> Unit,
    onFavorite: (String, Boolean) -> Unit,
    colorTargetId: MutableState<String?>,
    favoriteNames: Map<String, String>,
    renamingCalendarId: MutableState<String?>,
    error: MutableState<String?>,
    nameScope: CoroutineScope,
    sharingRevision: MutableState<Int>,
) {
    // Manage rows are unverified calendars, repositories, and publications that are neither device
    // publications nor owner-role. An unverified owner-role publication passes this filter and the
    // owned filter too.
    val rows = (calendars.value ?: emptyList()).filter { calendar ->
        calendar.unverified || calendar.kind == "repository" ||
            (calendar.kind == "publication" && !calendar.isDevicePublication && calendar.role != "owner")
    }
    CalendarRows(
        visible, favorites, calendars, onGroupVisibility, busy, publicationRevision, controller,
        sharingCalendar, onVisibility, onFavorite, colorTargetId, favoriteNames,
        renamingCalendarId, error, nameScope, sharingRevision,
        rows,
    )
}
