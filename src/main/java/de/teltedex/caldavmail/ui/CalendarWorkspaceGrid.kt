package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.defaultCalendarEventStore
import de.teltedex.caldavmail.domain.defaultCalendarMutationQueue
import de.teltedex.caldavmail.domain.defaultDeviceCalendarGateway
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.loadStoredAccounts
import de.teltedex.caldavmail.domain.scheduleCalendarMutationSync
import kotlinx.coroutines.launch

/**
 * The canvas week or N-day grid of the calendar section with the events of the weeks around it
 * (the day preload range). In grid editing (MobileCalendarView.GRID_EDIT) a dragged event is saved
 * where it lives when the finger lifts.
 */
@Composable
internal fun CalendarWorkspaceGrid(
    dayCount: Int,
    revision: Int,
    gridEdit: Boolean,
    load: suspend (CalendarWindow) -> List<CalendarEvent>,
    onNewEvent: (Long?) -> Unit,
    onOpenEvent: (CalendarEvent) -> Unit,
    onChanged: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    val editing = remember {
        CalendarGridEditing { moved ->
            scope.launch {
                runCatching {
                    val option = loadWorkspaceCalendarOptions().first { it.id == moved.calendarId }
                    persistCalendarEvent(
                        defaultDeviceCalendarGateway(), loadStoredAccounts(), defaultCalendarMutationQueue(),
                        defaultCalendarEventStore(), defaultPreferencesStore().load(), option, moved,
                    )
                    scheduleCalendarMutationSync()
                }.onFailure { error.value = it.safeUiError() }
                onChanged()
            }
        }
    }
    LaunchedEffect(gridEdit) { editing.active = gridEdit }
    val anchor = remember(dayCount) { calendarDayWindow(dayCount, 0) }
    val events by produceState(emptyList<CalendarEvent>(), anchor, revision) {
        val day = 86_400_000L
        value = load(
            anchor.copy(
                fromEpochMillis = anchor.fromEpochMillis - CalendarDayPreloadBefore * day,
                toEpochMillis = anchor.fromEpochMillis + CalendarDayPreloadAfter * day,
            ),
        )
    }
    PlatformCanvasCalendarGrid(
        input = CalendarCanvasGridInput(
            events = events,
            undatedTasks = emptyList(),
            startHour = 8,
            endHour = 18,
            dayCount = dayCount,
            today = MorgaAppearance.selected,
            saturday = MorgaAppearance.Background,
            sunday = MorgaAppearance.Background,
            calendarColors = emptyMap(),
        ),
        editing = editing,
        canEdit = { gridEdit },
        onNewEvent = onNewEvent,
        onOpenEvent = onOpenEvent,
        onSelectEvent = editing::select,
        onVisibleDay = {},
        modifier = Modifier.fillMaxWidth().height(480.dp),
    )
    error.value?.let { Text(it, color = MorgaAppearance.Danger) }
}
