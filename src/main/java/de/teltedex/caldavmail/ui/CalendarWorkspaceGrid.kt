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
import de.teltedex.caldavmail.domain.defaultMessageSender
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
    // A dragged event with attendees waits for the organizer's choice below the grid.
    val asking = remember { mutableStateOf<CalendarEvent?>(null) }
    val editing = remember {
        lateinit var self: CalendarGridEditing
        CalendarGridEditing { moved ->
            if (!moved.calendarId.startsWith("team-calendar:") && moved.gridInvitationRecipients().isNotEmpty()) {
                asking.value = moved
                return@CalendarGridEditing
            }
            scope.launch {
                runCatching {
                    // A team event goes to its team record against the revision it was read at.
                    if (moved.calendarId.startsWith("team-calendar:")) {
                        defaultMorgaCloudController().commitTeamCalendarGridEdit(requireNotNull(self.selection).original, moved, true)
                        return@runCatching
                    }
                    saveGridMove(moved, null, null)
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
    val i18n = LocalMorgaI18n.current
    // Save only, save and send the attendees the update, or put the event back where it was
    // (the grid then shows the events as read).
    asking.value?.let { moved ->
        Text(tr("calendar.grid_update_question"), Modifier.padding(12.dp))
        Row {
            CalendarGridUpdateChoice.entries.forEach { choice ->
                TextButton(onClick = {
                    asking.value = null
                    if (choice == CalendarGridUpdateChoice.CANCEL) {
                        editing.select(null)
                    } else {
                        val before = editing.selection?.original ?: moved
                        scope.launch {
                            runCatching { saveGridMove(moved, before.takeIf { choice == CalendarGridUpdateChoice.SEND_UPDATE }, i18n) }
                                .onSuccess { error.value = null }.onFailure { error.value = it.safeUiError() }
                            onChanged()
                        }
                    }
                }) {
                    Text(
                        when (choice) {
                            CalendarGridUpdateChoice.SAVE_ONLY -> tr("calendar.grid_update_save_only")
                            CalendarGridUpdateChoice.SEND_UPDATE -> tr("calendar.grid_update_send")
                            CalendarGridUpdateChoice.CANCEL -> tr("calendar.cancel")
                        },
                    )
                }
            }
        }
    }
    // In grid editing the selected event can be deleted; one with attendees is cancelled, and they
    // get the organizer's cancellation mail.
    val selected = editing.selection?.original?.takeIf { gridEdit }
    val cancellationScope = LocalCalendarCancellationScope.current
    val cancellations = LocalWorkspaceAgenda.current.cancellations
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
 * Saves a dragged event where it lives, as the next version (SEQUENCE plus one), as the editor's
 * save handler does. With [updateFrom] (the event before the drag) and [i18n] its attendees get the update
 * from the organizer's account through the editor's mail path ([savedCalendarMailAction]); mail
 * access is checked before anything is written, and a failed mail fails the call with the event saved.
 */
private suspend fun saveGridMove(moved: CalendarEvent, updateFrom: CalendarEvent?, i18n: MorgaI18n?) {
    if (updateFrom != null && i18n != null) requireCalendarMailAccess(defaultMorgaCloudController(), i18n)
    val accounts = loadStoredAccounts()
    val option = loadWorkspaceCalendarOptions().first { it.id == moved.calendarId }
    val saved = persistCalendarEvent(
        defaultDeviceCalendarGateway(), accounts, defaultCalendarMutationQueue(),
        defaultCalendarEventStore(), defaultPreferencesStore().load(), option, moved.copy(sequence = moved.sequence + 1),
    )
    scheduleCalendarMutationSync()
    if (updateFrom == null || i18n == null) return
    val organizer = moved.gridOrganizerAccount(accounts)
    val edit = CalendarEventEdit(
        saved.title, saved.description, saved.location, saved.startEpochMillis, saved.endEpochMillis, saved.calendarId,
        saved.reminderMinutes, saved.showAs, saved.teamTimeBuffers, saved.recurrenceRule, saved.attendees, saved.optionalAttendees,
        saved.attachments, saved.allDay, null, saved.timeZoneId, organizer?.emailAddress.orEmpty(), false, CalendarUpdateNotification.ALL, "",
    )
    val mailFailed = mutableStateOf<String?>(null)
    sendCalendarMailAfterSave(
        mailFailed, i18n.text("calendar.mail_failed"),
        savedCalendarMailAction(
            edit, CalendarEventDraft(saved.startEpochMillis, saved.endEpochMillis, saved.calendarId, updateFrom), saved, organizer,
            i18n.text("calendar.no_invitation_account"), defaultMessageSender(), mutableStateOf(emptySet()),
        ),
    )
    mailFailed.value?.let(::error)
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
