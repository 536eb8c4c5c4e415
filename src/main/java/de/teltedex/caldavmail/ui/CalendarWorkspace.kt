package de.teltedex.caldavmail.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calendarSelectionId
import de.teltedex.caldavmail.domain.morgaCalendarIsVisible
import de.teltedex.caldavmail.domain.calendarFileSources
import de.teltedex.caldavmail.domain.currentMorgaEpochMillis
import de.teltedex.caldavmail.domain.defaultCalendarEventReader
import de.teltedex.caldavmail.domain.defaultCalendarEventStore
import de.teltedex.caldavmail.domain.defaultDeviceCalendarGateway
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.loadStoredAccounts
import de.teltedex.caldavmail.domain.visibleDeviceCalendars

/**
 * The calendar section (AppSection.CALENDAR): one month as [calendarMonthGrid] lays it out, each
 * day with its events from the saved accounts' CalDAV calendars and the app's own calendars, and
 * the chosen day's agenda below; or the canvas week / N-day grid (PlatformCanvasCalendarGrid).
 * An event opens its details, which lead to the editor (MobileCalendarView).
 */
@Composable
fun CalendarWorkspace() {
    var screen by remember { mutableStateOf(MobileCalendarView.CALENDAR) }
    var dayCount by remember { mutableIntStateOf(0) }
    var revision by remember { mutableIntStateOf(0) }
    var newEventStart by remember { mutableStateOf(currentMorgaEpochMillis()) }
    var monthOffset by remember { mutableIntStateOf(0) }
    // Month and weekday names in the app's language, not the device's.
    val language = LocalMorgaI18n.current.language.code
    val month = remember(monthOffset, language) { calendarMonthGrid("", monthOffset, language) }
    val window = remember(month) { month.eventWindow() }
    val events by produceState(emptyList<CalendarEvent>(), window, revision) {
        value = window?.let { loadWorkspaceEvents(it) }.orEmpty()
    }
    // Contact dates join the month while their calendar is shown (its eye in the calendar settings).
    val contactDates = LocalContactDateCalendar.current
    val i18n = LocalMorgaI18n.current
    val contactDatesShown by produceState(false) {
        value = runCatching { ContactDateCalendarId in defaultPreferencesStore().load().selectedCalendarIds }.getOrDefault(false)
    }
    // Team calendars come from the cloud: those shown (their eye in the calendar settings) with their events.
    val shownIds by produceState(emptyList<String>(), revision) {
        value = runCatching { defaultPreferencesStore().load().selectedCalendarIds }.getOrDefault(emptyList())
    }
    val team = rememberTeamCalendarWorkspace(remember { defaultMorgaCloudController() }, true, emptyList(), shownIds, null)
    LaunchedEffect(revision) { if (revision > 0) team.refresh() }
    val teamEvents = remember(window, team.read, shownIds) {
        window?.let { visibleTeamCalendarEvents(team.read.calendars, shownIds.toSet(), it, i18n.text("team_calendar.busy_block")) { c -> teamCalendarName(c, i18n) } }.orEmpty()
    }
    // The platform's host of the shown calendars' reminders (on Android the reminder workers notify them).
    PlatformCalendarReminderHost(shownIds.filterNot { it.startsWith("team-calendar:") }.toSet(), team.read.calendars, shownIds.toSet())
    // The grid shows the shown team calendars' events too, read for its own (preload) window.
    val gridEvents: suspend (CalendarWindow) -> List<CalendarEvent> = remember(team.read, shownIds) {
        { range ->
            (loadWorkspaceEvents(range) + visibleTeamCalendarEvents(team.read.calendars, shownIds.toSet(), range, i18n.text("team_calendar.busy_block")) { c -> teamCalendarName(c, i18n) })
                .sortedBy { it.startEpochMillis }
        }
    }
    val byDay = remember(window, events, contactDates.dates, contactDatesShown, teamEvents) {
        window?.let { calendarEventsByDay(it, events + teamEvents + if (contactDatesShown) contactDateCalendarEvents(contactDates.dates, it, i18n) else emptyList()) }.orEmpty()
    }
    // The one the details and the grid read (LocalWorkspaceAgenda), so the details can hand the editor a series' master.
    val agenda = LocalWorkspaceAgenda.current
    var selectedDay by remember(month) {
        mutableStateOf(month.days.indexOfFirst { it.kind == CalendarDayKind.TODAY }.coerceAtLeast(0))
    }
    val target = agenda.eventTarget
    // The occurrence a series is edited from ("this and following"); null edits the event target as it is.
    var following by remember { mutableStateOf<CalendarEvent?>(null) }
    when {
        screen == MobileCalendarView.DETAILS && target != null -> return CalendarEventDetails(
            target,
            onEdit = { following = null; screen = MobileCalendarView.EDIT_EVENT },
            onClose = { changed -> if (changed) revision++; screen = MobileCalendarView.CALENDAR },
            onEditFollowing = { following = it; screen = MobileCalendarView.EDIT_EVENT },
        )
        screen == MobileCalendarView.NEW_EVENT || screen == MobileCalendarView.EDIT_EVENT -> return CalendarEventEditor(
            target.takeIf { screen == MobileCalendarView.EDIT_EVENT },
            newEventStart,
            following.takeIf { screen == MobileCalendarView.EDIT_EVENT },
        ) { following = null; revision++; screen = MobileCalendarView.CALENDAR }
    }
    Column(Modifier.fillMaxWidth().padding(8.dp)) {
        Row {
            TextButton(onClick = { dayCount = 0; screen = MobileCalendarView.CALENDAR }) { Text(tr("calendar.one_month")) }
            TextButton(onClick = { dayCount = 7 }) { Text(tr("calendar.one_week")) }
            TextButton(onClick = { dayCount = 3 }) { Text(tr("calendar.days_count", "count" to 3)) }
            TextButton(onClick = { newEventStart = currentMorgaEpochMillis(); screen = MobileCalendarView.NEW_EVENT }) { Text(tr("calendar.new_event")) }
        }
        // Queued CalDAV changes the server refused as outdated, offered for review.
        CalendarMutationVersionReviewDialog { event -> agenda.eventTarget = event; following = null; screen = MobileCalendarView.EDIT_EVENT }
        if (dayCount > 0) {
            TextButton(onClick = {
                screen = if (screen == MobileCalendarView.GRID_EDIT) MobileCalendarView.CALENDAR else MobileCalendarView.GRID_EDIT
            }) { Text(tr("calendar.grid_edit")) }
            CalendarWorkspaceGrid(
                dayCount, revision, screen == MobileCalendarView.GRID_EDIT, gridEvents,
                onNewEvent = { start -> newEventStart = start ?: currentMorgaEpochMillis(); screen = MobileCalendarView.NEW_EVENT },
                onOpenEvent = { agenda.eventTarget = it; screen = MobileCalendarView.DETAILS },
                onChanged = { revision++ },
            )
            return@Column
        }
        PendingSeriesMoves()
        Row {
            TextButton(onClick = { monthOffset-- }) { Text(tr("calendar.scroll_previous")) }
            Text(month.label, Modifier.weight(1f).padding(12.dp), fontWeight = FontWeight.Bold)
            TextButton(onClick = { monthOffset++ }) { Text(tr("calendar.scroll_next")) }
        }
        Row { month.weekdayLabels.forEach { Text(it, Modifier.weight(1f)) } }
        month.days.chunked(7).forEachIndexed { week, days ->
            Row {
                days.forEachIndexed { column, day ->
                    val index = week * 7 + column
                    val count = byDay.getOrNull(index)?.size ?: 0
                    Text(
                        text = if (count > 0) "${day.dayOfMonth} ·$count" else "${day.dayOfMonth}",
                        modifier = Modifier.weight(1f).clickable { selectedDay = index }.padding(vertical = 6.dp),
                        fontWeight = if (day.kind == CalendarDayKind.TODAY || index == selectedDay) FontWeight.Bold else null,
                    )
                }
            }
        }
        month.days.getOrNull(selectedDay)?.let { Text(it.date, Modifier.padding(top = 12.dp), fontWeight = FontWeight.Bold) }
        byDay.getOrNull(selectedDay).orEmpty().forEach { event ->
            val time = if (event.allDay) tr("calendar.all_day") else calendarInputTime(event.startEpochMillis)
            Text(
                "$time  ${event.title}",
                Modifier.fillMaxWidth().clickable { agenda.eventTarget = event; screen = MobileCalendarView.DETAILS }.padding(vertical = 4.dp),
            )
        }
    }
}

/**
 * Each account's calendars (or its one calendar URL) read from the server while shown (its eye in
 * the calendar settings), the phone's own calendars (once the calendar settings include them and the
 * permission is granted, those not hidden in favour of a CalDAV calendar) and the app's own calendars
 * from the store (the sources it can import into: its cached copies of CalDAV events are read from
 * the server above); a calendar that cannot be read is left out rather than failing the month.
 */
private suspend fun loadWorkspaceEvents(window: CalendarWindow): List<CalendarEvent> {
    val reader = defaultCalendarEventReader()
    val shown = runCatching { defaultPreferencesStore().load().selectedCalendarIds }.getOrDefault(emptyList())
    val accounts = runCatching { loadStoredAccounts() }.getOrDefault(emptyList())
    val gateway = defaultDeviceCalendarGateway()
    // A device event carries its calendar's URL; the option's id, as the store gives its events,
    // lets the details find the calendar among the editor's.
    val device = runCatching {
        if (!defaultPreferencesStore().load().includeDeviceCalendars || !gateway.hasPermission()) emptyList()
        else visibleDeviceCalendars(gateway.calendars(), calendarOptions(accounts).map { it.accountEmail to it.calendar })
    }.getOrDefault(emptyList()).filter { it.isVisible }.map { AccountCalendarOption("@device.local", it) }.flatMap { option ->
        runCatching { loadCalendarRange(gateway, option, window.fromEpochMillis, window.toEpochMillis) }
            .getOrDefault(emptyList()).map { it.copy(calendarId = option.id) }
    }
    val remote = accounts.flatMap { account ->
        account.calendarCollections.ifEmpty {
            if (account.calendarUrl.isBlank()) emptyList()
            else listOf(CalendarCollection(account.calendarUrl, account.emailAddress))
        }.filter { morgaCalendarIsVisible(calendarSelectionId(accountKey(account), it.url), shown) }.flatMap { calendar ->
            runCatching { reader.load(account, calendar, window.fromEpochMillis, window.toEpochMillis) }
                .getOrDefault(emptyList())
        }
    }
    val store = defaultCalendarEventStore()
    val local = runCatching {
        store.load(calendarFileSources(store.snapshot()).filter { it.canImport }.map { it.id }.toSet(), window.fromEpochMillis, window.toEpochMillis)
    }.getOrDefault(emptyList())
    return (remote + device + local).sortedBy { it.startEpochMillis }
}
