package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventOrigin
import de.teltedex.caldavmail.domain.CalendarEventTimeBuffers
import de.teltedex.caldavmail.domain.CalendarShowAs
import de.teltedex.caldavmail.domain.CalendarRecurrenceScope
import de.teltedex.caldavmail.domain.ContactPlanningTimeZone
import de.teltedex.caldavmail.domain.defaultContactSuggestionGateway
import de.teltedex.caldavmail.domain.defaultMessageSender
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.expandLocalSeries
import de.teltedex.caldavmail.domain.supportsMail
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calendarFileSources
import de.teltedex.caldavmail.domain.calendarReminderChoices
import de.teltedex.caldavmail.domain.defaultCalendarAttachmentPicker
import de.teltedex.caldavmail.domain.defaultCalendarEventStore
import de.teltedex.caldavmail.domain.defaultCalendarMutationQueue
import de.teltedex.caldavmail.domain.defaultDeviceCalendarGateway
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.loadStoredAccounts
import de.teltedex.caldavmail.domain.newCalendarRecordId
import de.teltedex.caldavmail.domain.scheduleCalendarEventReminders
import de.teltedex.caldavmail.domain.scheduleCalendarMutationSync
import de.teltedex.caldavmail.protocol.CalendarAttachmentSupport
import kotlinx.coroutines.launch

/**
 * The calendar section's editor (MobileCalendarView.NEW_EVENT and EDIT_EVENT): title, place,
 * description, date and times, attendees, the target calendar and attachments. A save goes through
 * the full save handler [saveCalendarEvent], so a CalDAV change is queued and uploaded by the
 * mutation sync and the attendees get their invitation or update mail; an edited event may change
 * calendar (a CalDAV series moves whole, [saveSeriesMove]). A series is edited with its rule
 * ([CalendarRecurrenceEditor]); with [following] (an occurrence of the series [original]) the edit
 * applies to it and the occurrences after it: the old series ends before it and the edited one
 * starts there as a new series.
 */
@Composable
internal fun CalendarEventEditor(original: CalendarEvent?, start: Long, following: CalendarEvent? = null, onDone: () -> Unit) {
    // The back key leaves the editor unsaved, as its cancel button does.
    PlatformBackHandler(true, onDone)
    val options by produceState(emptyList<AccountCalendarOption>()) { value = loadWorkspaceCalendarOptions() }
    var calendarId by remember { mutableStateOf(original?.calendarId) }
    var title by remember { mutableStateOf(original?.title.orEmpty()) }
    var location by remember { mutableStateOf(original?.location.orEmpty()) }
    var description by remember { mutableStateOf(original?.description.orEmpty()) }
    val shown = following ?: original
    var date by remember { mutableStateOf(calendarInputDate(shown?.startEpochMillis ?: start)) }
    var from by remember { mutableStateOf(calendarInputTime(shown?.startEpochMillis ?: start)) }
    var to by remember { mutableStateOf(calendarInputTime(shown?.endEpochMillis ?: (start + 3_600_000L))) }
    val opened = remember { listOf(date, from, to) }
    var startPick by remember { mutableStateOf(shown?.startEpochMillis) }
    var endPick by remember { mutableStateOf(shown?.endEpochMillis) }
    // The rule as read, so an unchanged choice keeps the rule's own text (parts the editor does not show).
    // From an occurrence on, a series ending after a number of times keeps the times left from there
    // (counted on the rule alone: RDATE and EXDATE do not change what COUNT counts).
    val readRule = remember {
        calendarRecurrenceEditorState(original?.recurrenceRule, shown?.startEpochMillis ?: start)?.let { read ->
            if (following == null || original == null || read.end != CalendarRecurrenceEnd.COUNT) read
            else read.copy(count = (read.count - expandLocalSeries(original.copy(recurrenceProperties = ""), emptyList(), original.startEpochMillis, following.startEpochMillis).size).coerceAtLeast(1))
        }
    }
    var recurrence by remember { mutableStateOf(readRule) }
    var attachments by remember { mutableStateOf(original?.attachments.orEmpty()) }
    var attendees by remember { mutableStateOf(original?.attendees.orEmpty().joinToString(", ")) }
    var buffers by remember { mutableStateOf(original?.teamTimeBuffers ?: CalendarEventTimeBuffers()) }
    var reminder by remember { mutableStateOf(original?.reminderMinutes) }
    var choosingReminder by remember { mutableStateOf(false) }
    val team = rememberTeamCalendarWorkspace(remember { defaultMorgaCloudController() }, true, emptyList(), listOfNotNull(original?.calendarId), null)
    var error by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    val contactTimes = remember { defaultContactSuggestionGateway() }
    val scope = rememberCoroutineScope()
    val i18n = LocalMorgaI18n.current
    // Team calendars this account may write join the choice under their "team-calendar:" id.
    val allOptions = options + team.read.calendars.filter { it.canWrite }.map {
        AccountCalendarOption("team-calendar", CalendarCollection(it.sourceId, teamCalendarName(it, i18n)), it.sourceId)
    }
    val option = allOptions.firstOrNull { it.id == calendarId } ?: allOptions.firstOrNull { it.calendar.isWritable }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(8.dp)) {
        Text(tr(if (original == null) "calendar.new_event" else "common.edit"), fontWeight = FontWeight.Bold)
        OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text(tr("calendar.event_title")) })
        OutlinedTextField(location, { location = it }, Modifier.fillMaxWidth(), label = { Text(tr("calendar.event_location")) })
        OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text(tr("calendar.event_description")) })
        OutlinedTextField(attendees, { attendees = it }, Modifier.fillMaxWidth(), label = { Text(tr("calendar.participants")) })
        OutlinedTextField(date, { date = it }, Modifier.fillMaxWidth(), label = { Text(tr("calendar.event_date")) })
        Row {
            OutlinedTextField(from, { from = it }, Modifier.weight(1f), label = { Text(tr("calendar.grid_edit_start")) })
            OutlinedTextField(to, { to = it }, Modifier.weight(1f), label = { Text(tr("calendar.grid_edit_end")) })
        }
        // A time the clock change skips is named; of one it repeats the user picks the instant meant
        // (an edited event starts with its own). Unchanged inputs keep the event's instants (calendarEditorTime).
        val startChoices = calendarLocalTimeChoices(date, from, "")
        val endChoices = calendarLocalTimeChoices(date, to, "")
        CalendarLocalTimeSelection("calendar.grid_edit_start", startChoices, startPick, !saving) { startPick = it }
        CalendarLocalTimeSelection("calendar.grid_edit_end", endChoices, endPick, !saving) { endPick = it }
        // The time zones the attendees' contacts name, with the event's time there.
        val planningZones by produceState(emptyMap<String, List<ContactPlanningTimeZone>>(), attendees) {
            value = runCatching { contactTimes.planningTimeZones(attendees.split(',', ';', ' ')) }.getOrDefault(emptyMap())
        }
        planningZones.forEach { (address, zones) ->
            Text(address)
            ContactPlanningTimes(zones, calendarInputEpochMillis(date, from), calendarInputEpochMillis(date, to), original?.allDay ?: false)
        }
        run {
            allOptions.filter { it.calendar.isWritable }.forEach { choice ->
                TextButton(onClick = { calendarId = choice.id }) {
                    Text(choice.calendar.displayName, fontWeight = if (choice == option) FontWeight.Bold else null)
                }
            }
        }
        // A single occurrence keeps its series' rule; the series itself and a new event choose one.
        if (original?.recurrenceId.isNullOrBlank()) {
            CalendarRecurrenceEditor(recurrence, shown?.startEpochMillis ?: start, !saving) { recurrence = it }
        }
        // Time before and after the event that counts as busy for others (kept for CalDAV and team
        // calendars, as saveCalendarEvent does); unset sides keep the shares' defaults.
        option?.takeIf { it.accountEmail != "@morga.local" && it.accountEmail != "@device.local" }?.let { target ->
            EventTimeBufferSection(target.id, buffers, !saving, { id -> team.read.calendars.filter { it.sourceId == id }.map { it.shareTimeBuffers } }) { buffers = it }
        }
        // The reminder before the event (the reminder workers notify it), from the calendar's choices.
        Box {
            TextButton(onClick = { choosingReminder = true }) { Text(calendarReminderLabel(reminder, i18n)) }
            DropdownMenu(choosingReminder, { choosingReminder = false }) {
                calendarReminderChoices(reminder).forEach { minutes ->
                    DropdownMenuItem(text = { Text(calendarReminderLabel(minutes, i18n)) }, onClick = { reminder = minutes; choosingReminder = false })
                }
            }
        }
        Text(tr("calendar.attachments"), fontWeight = FontWeight.Bold)
        attachments.forEach { Text(it.fileName) }
        TextButton(onClick = {
            scope.launch {
                runCatching { defaultCalendarAttachmentPicker().pick(CalendarAttachmentSupport.MAX_BYTES, emptyList()) }
                    .onSuccess { picked -> picked?.let { attachments = attachments + it } }
                    .onFailure { error = it.safeUiError() }
            }
        }) { Text(tr("calendar.add_attachment")) }
        error?.let { Text(it, color = MorgaAppearance.Danger) }
        Row {
            TextButton(onClick = onDone) { Text(tr("calendar.cancel")) }
            TextButton(enabled = !saving && option != null, onClick = {
                saving = true
                scope.launch {
                    runCatching {
                        val target = requireNotNull(option)
                        val startMillis = requireNotNull(
                            calendarEditorTime(shown?.startEpochMillis, date, from, opened[0], opened[1], true, startChoices, startPick),
                        ) { i18n.text("calendar.event_date") }
                        val endMillis = requireNotNull(
                            calendarEditorTime(shown?.endEpochMillis, date, to, opened[0], opened[2], true, endChoices, endPick),
                        ) { i18n.text("calendar.grid_edit_end") }
                        val accounts = loadStoredAccounts()
                        val sender = accounts.firstOrNull { accountKey(it) == target.accountEmail && supportsMail(it) }
                            ?: accounts.firstOrNull { supportsMail(it) }
                        val invited = attendees.split(',', ';', ' ').map(String::trim).filter(String::isNotEmpty)
                        val store = defaultPreferencesStore()
                        val failed = mutableStateOf<String?>(null)
                        val mailFailed = mutableStateOf<String?>(null)
                        // A CalDAV series that changes calendar moves on the server as a whole (MOVE through the queue).
                        if (following == null && original != null && target.id != original.calendarId && original.origin == CalendarEventOrigin.CALDAV &&
                            !original.recurrenceRule.isNullOrBlank()
                        ) {
                            val moveFailed = mutableStateOf("")
                            saveSeriesMove(options.firstOrNull { it.id == original.calendarId }, target, defaultCalendarMutationQueue(), original,
                                mutableStateOf(null), mutableIntStateOf(0), moveFailed, mutableStateOf(true))
                            return@runCatching moveFailed.value.takeIf(String::isNotEmpty)?.let(::error)
                        }
                        val allDay = original?.allDay ?: false
                        val rule = if (recurrence == readRule && following == null) original?.recurrenceRule
                        else recurrence?.ruleText(startMillis, allDay, i18n.text("calendar.repeat_until"))
                        // The full save handler: new events of the app's own calendars get their record id
                        // there, CalDAV ones are queued for the mutation sync, and attendees get the invitation
                        // (a new event) or the update (an edit) from the organizer's mail account.
                        val save: suspend (AccountCalendarOption, CalendarEventDraft, CalendarEventEdit) -> Unit = { into, draft, edit -> saveCalendarEvent(
                            into, draft, edit,
                            team.read, accounts, defaultMorgaCloudController(), team, i18n.text("calendar.mail_failed"),
                            defaultCalendarEventStore(), defaultDeviceCalendarGateway(), defaultCalendarMutationQueue(), store.load(),
                            i18n.text("calendar.mail_failed"), allOptions, i18n, emptySet(), "", i18n.text("calendar.no_invitation_account"),
                            sender?.let(::accountKey).orEmpty(), { update -> scope.launch { store.save(update(store.load())) } },
                            mutableStateOf(null), failed, defaultMessageSender(), mutableStateOf(emptySet()), mailFailed, false,
                            emptySet(), CalendarWindow(startMillis, endMillis, "", 0, 1), mutableStateOf(emptyList()),
                            mutableStateOf(0L), mutableStateOf(null), mutableStateOf(true),
                        )
                        failed.value?.let(::error) }
                        val master = original?.takeIf { following != null }
                        if (master != null) {
                            // This and following: the series keeps the occurrences before the chosen one
                            // (its rule ends just before it), the edit is saved as a new series from there.
                            val masterOption = requireNotNull(allOptions.firstOrNull { it.id == master.calendarId })
                            save(
                                masterOption, CalendarEventDraft(master.startEpochMillis, master.endEpochMillis, master.calendarId, master, CalendarRecurrenceScope.SERIES),
                                CalendarEventEdit(
                                    master.title, master.description, master.location, master.startEpochMillis, master.endEpochMillis, master.calendarId,
                                    master.reminderMinutes, master.showAs, master.teamTimeBuffers,
                                    calendarRuleEndingBefore(master.recurrenceRule.orEmpty(), requireNotNull(following).startEpochMillis, master.allDay),
                                    master.attendees, master.optionalAttendees, master.attachments, master.allDay, null, currentPlanningTimeZoneId(),
                                    sender?.emailAddress.orEmpty(), false,
                                    if (master.attendees.isNotEmpty()) CalendarUpdateNotification.ALL else CalendarUpdateNotification.NONE, "",
                                ),
                            )
                        }
                        val saved = original.takeIf { master == null }
                        save(
                            target, CalendarEventDraft(startMillis, endMillis, target.id, saved, newRecordId = newCalendarRecordId()), CalendarEventEdit(
                                title, description, location, startMillis, endMillis.coerceAtLeast(startMillis), target.id,
                                reminder, original?.showAs ?: CalendarShowAs.BUSY, buffers.takeIf { it != CalendarEventTimeBuffers() },
                                rule, invited, emptySet(), attachments, allDay, null,
                                currentPlanningTimeZoneId(), sender?.emailAddress.orEmpty(), saved == null && invited.isNotEmpty(),
                                if (saved != null && (invited.isNotEmpty() || saved.attendees.isNotEmpty())) CalendarUpdateNotification.ALL else CalendarUpdateNotification.NONE, "",
                            ),
                        )
                        mailFailed.value?.let(::error)
                    }.onSuccess { onDone() }.onFailure { error = it.safeUiError() }
                    saving = false
                }
            }) { Text(tr("common.save")) }
        }
    }
}

/**
 * The calendars an event can be saved to: each saved account's calendars (or its one calendar URL),
 * the phone's writable calendars as [AccountDeviceCalendarsProducer] offers them, and the app's own
 * calendars (the store's sources it can import into, not its cached copies of CalDAV events).
 */
internal suspend fun loadWorkspaceCalendarOptions(): List<AccountCalendarOption> {
    val accounts = runCatching { loadStoredAccounts() }.getOrDefault(emptyList())
    val device = runCatching { AccountDeviceCalendarsProducer(defaultDeviceCalendarGateway(), accounts).loadDeviceCalendarOptions() }
        .getOrDefault(emptyList())
    val remote = accounts.flatMap { account ->
        account.calendarCollections.ifEmpty {
            if (account.calendarUrl.isBlank()) emptyList()
            else listOf(CalendarCollection(account.calendarUrl, account.emailAddress))
        }.map { AccountCalendarOption(accountKey(account), it) }
    }
    val local = runCatching { calendarFileSources(defaultCalendarEventStore().snapshot()).filter { it.canImport } }.getOrDefault(emptyList())
        .map { AccountCalendarOption("@morga.local", CalendarCollection(it.id.substringAfter('\u001f'), it.name)) }
    return remote + device + local
}
