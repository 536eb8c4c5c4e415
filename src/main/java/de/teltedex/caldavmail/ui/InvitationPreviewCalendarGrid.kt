package de.teltedex.caldavmail.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.MailPreferences

/**
 * The preview's calendar: the days around [focusEpoch] (a week on desktop, one day otherwise),
 * each with its events in their calendar's colour and one row per hour. A tap on an event hands
 * it to [onEvent], a tap on an hour hands that hour's start to [onSlot]; the window shown is
 * reported to [onWindow], so the preview loads the events for it. [reference] is marked bold.
 * The proposal is changed through its fields, so [editable] and [onEdit] take no gesture here.
 */
@Composable
internal fun InvitationPreviewCalendarGrid(
    desktop: Boolean,
    events: List<CalendarEvent>,
    reference: CalendarEvent,
    preferences: MailPreferences,
    modifier: Modifier,
    focusEpoch: Long,
    onWindow: (CalendarWindow) -> Unit,
    onEvent: (CalendarEvent) -> Unit,
    onSlot: (Long) -> Unit,
    editable: CalendarEvent?,
    onEdit: (CalendarEvent) -> Unit,
) {
    val window = remember(focusEpoch, desktop) { calendarDayWindowAt(focusEpoch, if (desktop) 7 else 1, 0) }
    LaunchedEffect(window) { onWindow(window) }
    Column(modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        repeat(window.dayCount) { index ->
            val day = calendarDayWindowAt(window.fromEpochMillis, 1, index)
            Text(calendarInputDate(day.fromEpochMillis), fontWeight = FontWeight.Bold)
            events.filter { it.startEpochMillis < day.toEpochMillis && it.endEpochMillis > day.fromEpochMillis }
                .sortedBy { it.startEpochMillis }
                .forEach { event ->
                    val time = if (event.allDay) tr("calendar.all_day")
                    else "${calendarInputTime(event.startEpochMillis)}\u2013${calendarInputTime(event.endEpochMillis)}"
                    Text(
                        "$time  ${event.title}",
                        Modifier.fillMaxWidth().calendarTimedEventFill(calendarColor(event.calendarId, preferences.calendarColors), event)
                            .clickable { onEvent(event) }.padding(4.dp),
                        fontWeight = if (event == reference) FontWeight.Bold else null,
                    )
                }
            (0 until 24).map { day.fromEpochMillis + it * 3_600_000L }.filter { it < day.toEpochMillis }.forEach { slot ->
                Text(
                    calendarInputTime(slot),
                    Modifier.fillMaxWidth().clickable { onSlot(slot) }.padding(vertical = 6.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
