/*
 * Holds the agenda's UI state as Compose snapshot state, so composables that read a property
 * recompose when it is assigned; only cancellations is a plain val, created once per instance.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.NotePageTarget

class WorkspaceAgendaState {
    val cancellations = CalendarCancellationState()
    var sidebarSettings by mutableStateOf(AgendaSidebarSettings())
    var expanded by mutableStateOf(false)
    var showDeclinedInvitations by mutableStateOf(false)
    var showCalendarTimeBuffers by mutableStateOf(false)
    var showCalendarReminders by mutableStateOf(false)
    var showCompletedCalendarTasks by mutableStateOf(false)
    var showUndatedCalendarTasks by mutableStateOf(false)
    /**
     * The map filters start empty, so no calendar or section has an entry until one is assigned.
     */
    var taskCalendarVisibility by mutableStateOf<Map<String, Boolean>>(emptyMap())
    var periods by mutableStateOf<Map<AgendaSection, AgendaPeriod>>(emptyMap())
    var accountFilters by mutableStateOf<Map<AgendaSection, Set<String>>>(emptyMap())
    var taskStatuses by mutableStateOf(defaultAgendaTaskStatuses)
    /**
     * Null until a sort is assigned; showTasksWithoutReminder below is the only Boolean flag that
     * starts true.
     */
    var taskSort by mutableStateOf<AgendaTaskSort?>(null)
    var showTasksWithoutReminder by mutableStateOf(true)
    var mailCalendarIds by mutableStateOf<Set<String>>(emptySet())
    var eventTarget by mutableStateOf<CalendarEvent?>(null)
    var eventDetailCalendarId by mutableStateOf<String?>(null)
    var noteTarget by mutableStateOf<NotePageTarget?>(null)
    var notes by mutableStateOf<AgendaNotes?>(null)
    var notesFailed by mutableStateOf(false)
}
