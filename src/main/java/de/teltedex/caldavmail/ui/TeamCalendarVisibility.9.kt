/*
 * Wraps reads and writes of Compose state holders in small private functions and forwards
 * arguments unchanged to two calendar composables. Reading a holder's value during composition
 * subscribes that composable to it, so a later write through the matching setter can schedule it
 * to recompose.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarFeed

// Delegate accessors for the workspace state held by rememberTeamCalendarWorkspace.
private fun readSessionRevision(sessionRevision: State<Long>): Long = sessionRevision.value

private fun readWorkspaceState(stateHolder: MutableState<TeamCalendarReadState>): TeamCalendarReadState = stateHolder.value
/**
 * Replaces the whole read state in one assignment, so readers see either the old or the new value.
 */
private fun writeWorkspaceState(stateHolder: MutableState<TeamCalendarReadState>, newState: TeamCalendarReadState) { stateHolder.value = newState }

private fun readRefresh(refreshHolder: MutableState<Int>): Int = refreshHolder.value
/**
 * The caller chooses the next counter value; no increment happens here.
 */
private fun writeRefresh(refreshHolder: MutableState<Int>, value: Int) { refreshHolder.value = value }

// Re-invokes the composables with the same arguments on recomposition.
@Composable
private fun calendarVisibilityButtonUpdate(visible: Boolean, onChange: (Boolean) -> Unit, enabled: Boolean) {
    CalendarVisibilityButton(visible, onChange, enabled)
}

@Composable
private fun teamAndSharedCalendarSettingsUpdate(controller: MorgaCloudController, owners: List<String>, calendars: List<String>, colors: Map<String, String>, mode: Int, onSelect: ((String) -> Unit)?, enabled: Boolean, onAdd: (String, Boolean) -> Unit, onRemove: (String, Boolean) -> Unit, onToggle: (String, String) -> Unit, onRename: (List<TeamCalendarFeed>, TeamCalendarFeed?, List<TeamCalendarFeed>) -> Unit) {
    // All eleven arguments are passed by position, so this parameter order must match
    // TeamAndSharedCalendarSettings exactly.
    TeamAndSharedCalendarSettings(controller, owners, calendars, colors, mode, onSelect, enabled, onAdd, onRemove, onToggle, onRename)
}
