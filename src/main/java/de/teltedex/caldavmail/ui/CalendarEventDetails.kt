package de.teltedex.caldavmail.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AttachmentFileSource
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventOrigin
import de.teltedex.caldavmail.domain.ContactPlanningTimeZone
import de.teltedex.caldavmail.domain.defaultContactSuggestionGateway
import de.teltedex.caldavmail.domain.defaultCalendarEventReader
import de.teltedex.caldavmail.domain.defaultMessageSender
import de.teltedex.caldavmail.domain.gridInvitationRecipients
import de.teltedex.caldavmail.domain.defaultCalendarEventStore
import de.teltedex.caldavmail.domain.defaultCalendarMutationQueue
import de.teltedex.caldavmail.domain.defaultDeviceCalendarGateway
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.loadStoredAccounts
import de.teltedex.caldavmail.domain.openAttachmentFile
import de.teltedex.caldavmail.domain.scheduleCalendarEventReminders
import de.teltedex.caldavmail.domain.scheduleCalendarMutationSync
import kotlinx.coroutines.launch

/**
 * An event's details (MobileCalendarView.DETAILS): its time, place, description and attachments,
 * each attachment opened with the viewer the device offers; edit and delete lead on (an event
 * with attendees is cancelled, with the cancellation mailed to them); a read-only event can be
 * copied into a writable calendar, and any event shared as an .ics file. An occurrence of a series
 * opens the whole series, or the series from this occurrence on ([onEditFollowing] with the
 * occurrence, the master as the event target).
 */
@Composable
internal fun CalendarEventDetails(
    event: CalendarEvent,
    onEdit: () -> Unit,
    onClose: (Boolean) -> Unit,
    onEditFollowing: (CalendarEvent) -> Unit = {},
) {
    // The back key closes the details unchanged, as their back button does.
    PlatformBackHandler(true) { onClose(false) }
    val scope = rememberCoroutineScope()
    val attachmentError = remember { mutableStateOf<String?>(null) }
    val sharing = remember { mutableStateOf(false) }
    val shareError = remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val i18n = LocalMorgaI18n.current
    val cancellationScope = LocalCalendarCancellationScope.current
    val cancellations = LocalWorkspaceAgenda.current.cancellations
    val agenda = LocalWorkspaceAgenda.current
    val team = rememberTeamCalendarWorkspace(remember { defaultMorgaCloudController() }, false, emptyList(), emptyList(), null)
    Column(Modifier.fillMaxWidth().padding(8.dp)) {
        Text(calendarDisplayTitle(event, LocalMorgaI18n.current), fontWeight = FontWeight.Bold)
        Text(
            if (event.allDay) "${displayStartDate(event)} – ${displayEndDate(event)} · ${tr("calendar.all_day")}"
            else "${displayStartDate(event)} ${calendarInputTime(event.startEpochMillis)}–${calendarInputTime(event.endEpochMillis)}",
        )
        listOf(event.location, event.description).filter { it.isNotBlank() }.forEach { Text(it) }
        // The time zones the attendees' contacts name, with the event's time there.
        val planningZones by produceState(emptyMap<String, List<ContactPlanningTimeZone>>(), event) {
            value = runCatching { defaultContactSuggestionGateway().planningTimeZones(event.attendees) }.getOrDefault(emptyMap())
        }
        planningZones.forEach { (address, zones) ->
            Text(address)
            ContactPlanningTimes(zones, event.startEpochMillis, event.endEpochMillis, event.allDay)
        }
        CalendarEventAnswers(event)
        if (event.attachments.isNotEmpty()) Text(tr("calendar.attachments"), fontWeight = FontWeight.Bold)
        event.attachments.forEach { attachment ->
            Text(
                attachment.fileName,
                Modifier.fillMaxWidth().clickable {
                    scope.launch {
                        openCalendarEventAttachment(
                            { openViewedEventAttachment(event, defaultMorgaCloudController(), it) },
                            attachment,
                            attachmentError,
                        )
                    }
                }.padding(vertical = 4.dp),
            )
        }
        (attachmentError.value ?: shareError.value ?: error)?.let { Text(it, color = MorgaAppearance.Danger) }
        // Deleting an event with attendees cancels it for them; this text goes with the cancellation mail.
        var comment by remember { mutableStateOf("") }
        if (event.gridInvitationRecipients().isNotEmpty()) {
            OutlinedTextField(comment, { comment = it }, Modifier.fillMaxWidth(), label = { Text(tr("calendar.cancellation_comment")) })
        }
        Row {
            TextButton(onClick = { onClose(false) }) { Text(tr("calendar.scroll_previous")) }
            TextButton(onClick = onEdit) { Text(tr("common.edit")) }
            // An occurrence of a CalDAV series also opens the whole series (its master read from the server) in the editor.
            if (event.origin == CalendarEventOrigin.CALDAV && !event.recurrenceId.isNullOrBlank()) TextButton(onClick = {
                scope.launch {
                    openEventSeries(loadWorkspaceCalendarOptions(), loadStoredAccounts(), defaultCalendarEventReader(), event,
                        { master, _ -> agenda.eventTarget = master; onEdit() }, mutableStateOf(event), attachmentError)
                }
            }) { Text(tr("calendar.recurring_scope_all")) }
            if (event.origin == CalendarEventOrigin.CALDAV && !event.recurrenceId.isNullOrBlank()) TextButton(onClick = {
                scope.launch {
                    openEventSeries(loadWorkspaceCalendarOptions(), loadStoredAccounts(), defaultCalendarEventReader(), event,
                        { master, _ -> agenda.eventTarget = master; onEditFollowing(event) }, mutableStateOf(event), attachmentError)
                }
            }) { Text(tr("calendar.recurring_scope_following")) }
            TextButton(onClick = {
                scope.launch {
                    runCatching {
                        val option = loadWorkspaceCalendarOptions().first { it.id == event.calendarId }
                        // An event with attendees is cancelled: removed, and the attendees get the
                        // organizer's cancellation mail; the removal goes on to the server at once.
                        if (event.gridInvitationRecipients().isNotEmpty()) startCalendarCancellation(
                            loadStoredAccounts(), i18n.text("calendar.no_invitation_account"), event, false,
                            defaultMorgaCloudController(), team, option, cancellationScope, defaultMessageSender(), comment,
                            emptySet(), TeamCalendarReadState(), defaultDeviceCalendarGateway(), defaultCalendarMutationQueue(),
                            defaultCalendarEventStore(), defaultPreferencesStore().load(), defaultCalendarEventReader(),
                            cancellations, i18n,
                        ) {} else {
                            val failed = mutableStateOf<String?>(null)
                            deleteCalendarEvent(
                                event, option, defaultMorgaCloudController(), defaultCalendarEventStore(), loadStoredAccounts(),
                                defaultCalendarMutationQueue(), defaultPreferencesStore().load(), team, TeamCalendarReadState(), emptySet(),
                                false, i18n, emptySet(), CalendarWindow(event.startEpochMillis, event.endEpochMillis, "", 0, 1),
                                defaultDeviceCalendarGateway(), mutableStateOf(emptyList()), mutableStateOf(0L), mutableStateOf(null),
                                mutableStateOf(null), failed, mutableStateOf(true),
                            )
                            failed.value?.let(::error)
                        }
                        scheduleCalendarMutationSync()
                        scheduleCalendarEventReminders()
                    }.onSuccess { onClose(true) }.onFailure { error = it.safeUiError() }
                }
            }) { Text(tr("common.delete")) }
        }
        // The event as an .ics file, handed to the app the user picks through the FileProvider.
        TextButton(enabled = !sharing.value, onClick = {
            sharing.value = true
            scope.launch {
                shareCalendarEvent({
                    shareViewedEventCalendar(event, defaultMorgaCloudController()) { fileName, bytes ->
                        openAttachmentFile(fileName, "text/calendar", AttachmentFileSource.CALENDAR, i18n.text("calendar.share_event")) { it.write(bytes) }
                    }
                }, shareError, sharing)
            }
        }) { Text(tr("calendar.share_event")) }
        // An event of a calendar the user cannot write can be copied into one they can.
        val options by produceState(emptyList<AccountCalendarOption>()) { value = loadWorkspaceCalendarOptions() }
        if (options.isNotEmpty() && options.none { it.id == event.calendarId && it.calendar.isWritable }) {
            options.filter { it.calendar.isWritable }.forEach { target ->
                TextButton(onClick = {
                    scope.launch {
                        runCatching { copyReadOnlyEvent(event, target, i18n, team) }
                            .onSuccess { onClose(true) }.onFailure { error = it.safeUiError() }
                    }
                }) { Text(tr("calendar.copy_to", "calendar" to target.calendar.displayName)) }
            }
        }
    }
}

/**
 * Copies a read-only event into [target]: its files made its own ([prepareReadOnlyCopyTarget]), then
 * saved there as a new resource of that calendar (no server address or version of the source), and
 * the copy sent on.
 */
private suspend fun copyReadOnlyEvent(event: CalendarEvent, target: AccountCalendarOption, i18n: MorgaI18n, team: TeamCalendarWorkspace) {
    val readOnly = i18n.text("calendar.read_only")
    val controller = defaultMorgaCloudController()
    val store = defaultCalendarEventStore()
    val preferences = defaultPreferencesStore().load()
    val prepared = prepareReadOnlyCopyTarget(event, target, readOnly, controller)
    copyViewedEventToWritableTarget(
        prepared.copy(resourceId = "", etag = ""), mutableStateOf(target), readOnly, loadStoredAccounts(), preferences,
        defaultCalendarMutationQueue(), store, defaultDeviceCalendarGateway(), controller, mutableMapOf(),
    )
    refreshViewedEventAfterCopy(
        target, false, CalendarWindow(event.startEpochMillis, event.endEpochMillis, "", 0, 1), preferences, store, team, i18n,
        emptySet(), controller, mutableStateOf(emptyList()), mutableStateOf(0L), mutableStateOf(null),
    )
}
