package de.teltedex.caldavmail.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import de.teltedex.caldavmail.domain.calendarFileSources
import de.teltedex.caldavmail.domain.defaultCalendarEventReader
import de.teltedex.caldavmail.domain.defaultCalendarEventStore
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.loadStoredAccounts

/**
 * The calendar section (AppSection.CALENDAR): one month as [calendarMonthGrid] lays it out, each
 * day with its events from the saved accounts' CalDAV calendars and the app's own calendars, and
 * the chosen day's agenda below. The canvas week grid (PlatformCanvasCalendarGrid) is not here
 * yet: its layout helpers are still left out of the build.
 */
@Composable
fun CalendarWorkspace() {
    var monthOffset by remember { mutableIntStateOf(0) }
    val month = remember(monthOffset) { calendarMonthGrid("", monthOffset) }
    val window = remember(month) { month.eventWindow() }
    val events by produceState(emptyList<CalendarEvent>(), window) {
        value = window?.let { loadWorkspaceEvents(it) }.orEmpty()
    }
    // Contact dates join the month while their calendar is shown (its eye in the calendar settings).
    val contactDates = LocalContactDateCalendar.current
    val i18n = LocalMorgaI18n.current
    val contactDatesShown by produceState(false) {
        value = runCatching { ContactDateCalendarId in defaultPreferencesStore().load().selectedCalendarIds }.getOrDefault(false)
    }
    val byDay = remember(window, events, contactDates.dates, contactDatesShown) {
        window?.let { calendarEventsByDay(it, events + if (contactDatesShown) contactDateCalendarEvents(contactDates.dates, it, i18n) else emptyList()) }.orEmpty()
    }
    val agenda = remember { WorkspaceAgendaState() }
    var selectedDay by remember(month) {
        mutableStateOf(month.days.indexOfFirst { it.kind == CalendarDayKind.TODAY }.coerceAtLeast(0))
    }
    Column(Modifier.fillMaxWidth().padding(8.dp)) {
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
                Modifier.fillMaxWidth().clickable { agenda.eventTarget = event }.padding(vertical = 4.dp),
            )
        }
        agenda.eventTarget?.let { event ->
            Text(
                listOf(event.title, event.location, event.description).filter { it.isNotBlank() }.joinToString("\n"),
                Modifier.padding(top = 12.dp),
            )
        }
    }
}

/**
 * Each account's calendars (or its one calendar URL) read from the server, and the app's own
 * calendars from the store; a calendar that cannot be read is left out rather than failing the month.
 */
private suspend fun loadWorkspaceEvents(window: CalendarWindow): List<CalendarEvent> {
    val reader = defaultCalendarEventReader()
    val remote = runCatching { loadStoredAccounts() }.getOrDefault(emptyList()).flatMap { account ->
        account.calendarCollections.ifEmpty {
            if (account.calendarUrl.isBlank()) emptyList()
            else listOf(CalendarCollection(account.calendarUrl, account.emailAddress))
        }.filter { it.isVisible }.flatMap { calendar ->
            runCatching { reader.load(account, calendar, window.fromEpochMillis, window.toEpochMillis) }
                .getOrDefault(emptyList())
        }
    }
    val store = defaultCalendarEventStore()
    val local = runCatching {
        store.load(calendarFileSources(store.snapshot()).map { it.id }.toSet(), window.fromEpochMillis, window.toEpochMillis)
    }.getOrDefault(emptyList())
    return (remote + local).sortedBy { it.startEpochMillis }
}
