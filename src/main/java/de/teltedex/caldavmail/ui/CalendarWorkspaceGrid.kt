package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.defaultCalendarEventReader
import de.teltedex.caldavmail.domain.defaultCalendarEventStore
import de.teltedex.caldavmail.domain.defaultCalendarMutationQueue
import de.teltedex.caldavmail.domain.defaultDeviceCalendarGateway
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.gridInvitationRecipients
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.loadStoredAccounts
import de.teltedex.caldavmail.domain.scheduleCalendarMutationSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * The canvas week or N-day grid of the calendar section with the events of the weeks around it
 * (the day preload range). In grid editing (MobileCalendarView.GRID_EDIT) a dragged event is saved
 * where it lives when the finger lifts, and the selected event can be deleted or cancelled.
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
        lateinit var self: CalendarGridEditing
        CalendarGridEditing { moved ->
            scope.launch {
                runCatching {
                    // A team event goes to its team record against the revision it was read at.
                    if (moved.calendarId.startsWith("team-calendar:")) {
                        defaultMorgaCloudController().commitTeamCalendarGridEdit(requireNotNull(self.selection).original, moved, true)
                        return@runCatching
                    }
                    val option = loadWorkspaceCalendarOptions().first { it.id == moved.calendarId }
                    persistCalendarEvent(
                        defaultDeviceCalendarGateway(), loadStoredAccounts(), defaultCalendarMutationQueue(),
                        // Saved as the next version (SEQUENCE plus one), as the editor's save handler does.
                        defaultCalendarEventStore(), defaultPreferencesStore().load(), option, moved.copy(sequence = moved.sequence + 1),
                    )
                    scheduleCalendarMutationSync()
                }.onFailure { error.value = it.safeUiError() }
                onChanged()
            }
        }.also { self = it }
    }
    LaunchedEffect(gridEdit) { editing.active = gridEdit }
    val anchor = remember(dayCount) { calendarDayWindow(dayCount, 0) }
    // A new [load] (the team calendars read meanwhile) reads the range again.
    val events by produceState(emptyList<CalendarEvent>(), anchor, revision, load) {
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
    // In grid editing the selected event can be deleted; one with attendees is cancelled, and they
    // get the organizer's cancellation mail.
    val selected = editing.selection?.original?.takeIf { gridEdit }
    val cancellationScope = LocalCalendarCancellationScope.current
    val cancellations = LocalWorkspaceAgenda.current.cancellations
    val i18n = LocalMorgaI18n.current
    val team = rememberTeamCalendarWorkspace(remember { defaultMorgaCloudController() }, false, emptyList(), emptyList(), null)
    // The text the attendees get with the cancellation of the selected event.
    val comment = remember(selected) { mutableStateOf("") }
    if (selected != null && selected.gridInvitationRecipients().isNotEmpty()) {
        OutlinedTextField(comment.value, { comment.value = it }, Modifier.fillMaxWidth(), label = { Text(tr("calendar.cancellation_comment")) })
    }
    if (selected != null) Row {
        Text(selected.title, Modifier.weight(1f).padding(12.dp))
        TextButton(onClick = {
            scope.launch {
                runCatching { removeGridSelection(selected, editing, scope, cancellationScope, cancellations, i18n, team, comment.value) }
                    .onSuccess { error.value = null }.onFailure { error.value = it.safeUiError() }
                onChanged()
            }
        }) { Text(tr("common.delete")) }
    }
    error.value?.let { Text(it, color = MorgaAppearance.Danger) }
}

/**
 * Deletes the grid's selected event where it lives: with attendees through the cancellation
 * ([CalendarCancellationAction], mailed from the organizer's account to the attendees),
 * with [comment] as the mail's text; otherwise [removeSelectedGridEvent]; the grid reloads afterwards, so the helpers' own event
 * states stay local here.
 */
private suspend fun removeGridSelection(
    selected: CalendarEvent,
    editing: CalendarGridEditing,
    scope: CoroutineScope,
    cancellationScope: CoroutineScope,
    cancellations: CalendarCancellationState,
    i18n: MorgaI18n,
    team: TeamCalendarWorkspace,
    comment: String,
) {
    val accounts = loadStoredAccounts()
    val options = loadWorkspaceCalendarOptions()
    val controller = defaultMorgaCloudController()
    val store = defaultCalendarEventStore()
    val queue = defaultCalendarMutationQueue()
    val preferences = defaultPreferencesStore().load()
    val window = CalendarWindow(selected.startEpochMillis, selected.endEpochMillis, "", 0, 1)
    val gridConflict = i18n.text("calendar.read_only")
    val recipients = selected.gridInvitationRecipients()
    if (recipients.isNotEmpty()) {
        val organizer = selected.gridOrganizerAccount(accounts) ?: error(i18n.text("calendar.no_invitation_account"))
        CalendarCancellationAction(
            i18n, options, TeamCalendarReadState(), store, cancellations, controller, team, cancellationScope, editing,
            accounts, defaultCalendarEventReader(), queue, preferences, false, emptySet(), gridConflict, mutableIntStateOf(0),
            scope, false, emptySet(), window, mutableStateOf(emptyList()), mutableStateOf(0L), mutableStateOf(null), Mutex(),
            defaultDeviceCalendarGateway(),
        )(MailDraft(to = recipients.filterNot { it.equals(organizer.emailAddress, true) }.joinToString(", "), body = comment), organizer)
    } else {
        removeSelectedGridEvent(
            selected, false, editing, scope, store, false, i18n, emptySet(), window, mutableStateOf(emptyList()),
            mutableStateOf(0L), mutableStateOf(null), preferences, controller, options, team, accounts, queue,
            defaultCalendarEventReader(), false, emptySet(), TeamCalendarReadState(), gridConflict, mutableIntStateOf(0),
            Mutex(), defaultDeviceCalendarGateway(),
        )
    }
    scheduleCalendarMutationSync()
}
