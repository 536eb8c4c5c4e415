package de.teltedex.caldavmail.ui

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
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calendarFileSources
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
 * description, date and times, the target calendar and attachments. A save goes through
 * [persistCalendarEvent], so a CalDAV change is queued and uploaded by the mutation sync; an edited
 * event stays in its calendar.
 */
@Composable
internal fun CalendarEventEditor(original: CalendarEvent?, start: Long, onDone: () -> Unit) {
    val options by produceState(emptyList<AccountCalendarOption>()) { value = loadWorkspaceCalendarOptions() }
    var calendarId by remember { mutableStateOf(original?.calendarId) }
    var title by remember { mutableStateOf(original?.title.orEmpty()) }
    var location by remember { mutableStateOf(original?.location.orEmpty()) }
    var description by remember { mutableStateOf(original?.description.orEmpty()) }
    var date by remember { mutableStateOf(calendarInputDate(original?.startEpochMillis ?: start)) }
    var from by remember { mutableStateOf(calendarInputTime(original?.startEpochMillis ?: start)) }
    var to by remember { mutableStateOf(calendarInputTime(original?.endEpochMillis ?: (start + 3_600_000L))) }
    var attachments by remember { mutableStateOf(original?.attachments.orEmpty()) }
    var error by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val i18n = LocalMorgaI18n.current
    val option = options.firstOrNull { it.id == calendarId } ?: options.firstOrNull { it.calendar.isWritable }
    Column(Modifier.fillMaxWidth().padding(8.dp)) {
        Text(tr(if (original == null) "calendar.new_event" else "common.edit"), fontWeight = FontWeight.Bold)
        OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text(tr("calendar.event_title")) })
        OutlinedTextField(location, { location = it }, Modifier.fillMaxWidth(), label = { Text(tr("calendar.event_location")) })
        OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text(tr("calendar.event_description")) })
        OutlinedTextField(date, { date = it }, Modifier.fillMaxWidth(), label = { Text(tr("calendar.event_date")) })
        Row {
            OutlinedTextField(from, { from = it }, Modifier.weight(1f), label = { Text(tr("calendar.grid_edit_start")) })
            OutlinedTextField(to, { to = it }, Modifier.weight(1f), label = { Text(tr("calendar.grid_edit_end")) })
        }
        if (original == null) {
            options.filter { it.calendar.isWritable }.forEach { choice ->
                TextButton(onClick = { calendarId = choice.id }) {
                    Text(choice.calendar.displayName, fontWeight = if (choice == option) FontWeight.Bold else null)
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
                        val startMillis = requireNotNull(calendarInputEpochMillis(date, from)) { i18n.text("calendar.event_date") }
                        val endMillis = requireNotNull(calendarInputEpochMillis(date, to)) { i18n.text("calendar.grid_edit_end") }
                        val accounts = loadStoredAccounts()
                        val organizer = accounts.firstOrNull { accountKey(it) == target.accountEmail }?.emailAddress.orEmpty()
                        // New events of the app's own calendars get their record id here; CalDAV
                        // events get theirs from the queue, as the full save handler does.
                        val base = original ?: CalendarEvent(
                            if (target.accountEmail == "@morga.local") newCalendarRecordId() else "",
                            target.id, "", "", "", startMillis, endMillis, "", organizer, emptyList(), 0,
                        )
                        val event = base.copy(
                            title = title.trim(),
                            location = location.trim(),
                            description = description.trim(),
                            startEpochMillis = startMillis,
                            endEpochMillis = endMillis.coerceAtLeast(startMillis),
                            attachments = attachments,
                            sequence = if (original == null) 0 else original.sequence + 1,
                            timeZoneId = original?.timeZoneId ?: currentPlanningTimeZoneId(),
                        )
                        persistCalendarEvent(
                            defaultDeviceCalendarGateway(),
                            accounts,
                            defaultCalendarMutationQueue(),
                            defaultCalendarEventStore(),
                            defaultPreferencesStore().load(),
                            target,
                            event,
                        )
                        scheduleCalendarMutationSync()
                        scheduleCalendarEventReminders()
                    }.onSuccess { onDone() }.onFailure { error = it.safeUiError() }
                    saving = false
                }
            }) { Text(tr("common.save")) }
        }
    }
}

/**
 * The calendars an event can be saved to: each saved account's calendars (or its one calendar URL)
 * and the app's own calendars.
 */
internal suspend fun loadWorkspaceCalendarOptions(): List<AccountCalendarOption> {
    val remote = runCatching { loadStoredAccounts() }.getOrDefault(emptyList()).flatMap { account ->
        account.calendarCollections.ifEmpty {
            if (account.calendarUrl.isBlank()) emptyList()
            else listOf(CalendarCollection(account.calendarUrl, account.emailAddress))
        }.map { AccountCalendarOption(accountKey(account), it) }
    }
    val local = runCatching { calendarFileSources(defaultCalendarEventStore().snapshot()) }.getOrDefault(emptyList())
        .map { AccountCalendarOption("@morga.local", CalendarCollection(it.id.substringAfter('\u001f'), it.name)) }
    return remote + local
}
