/*
 * Shows a settings section for choosing the before and after time buffers of a calendar event,
 * with per-calendar defaults loaded in the background. It also reads the full CalDAV resource
 * behind an event occurrence and returns the series master. The section's two pickers share one
 * list of choices and report changes through a single callback, each replacing only its own side
 * of the buffers.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventOrigin
import de.teltedex.caldavmail.domain.CalendarEventTimeBuffers
import de.teltedex.caldavmail.domain.CalendarShareTimeBuffers
import de.teltedex.caldavmail.domain.calendarBaseUid
import de.teltedex.caldavmail.domain.calendarEventBufferMinutes
import de.teltedex.caldavmail.domain.calendarOriginalDefaultTimeZone
import de.teltedex.caldavmail.domain.readCalendarFileInContext
import java.util.concurrent.CancellationException

@Composable
fun EventTimeBufferSection(
    calendarId: String,
    buffers: CalendarEventTimeBuffers,
    enabled: Boolean,
    loadDefaults: suspend (String) -> List<CalendarShareTimeBuffers>,
    onChange: (CalendarEventTimeBuffers) -> Unit
) {
    // produceState restarts whenever calendarId changes, and the reset to an empty list keeps the
    // previous calendar's defaults from showing while the new ones load.
    val defaults by produceState(emptyList<CalendarShareTimeBuffers>(), calendarId) {
        value = emptyList()
        value = try {
            loadDefaults(calendarId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
    }
    val sharedDefaults = commonCalendarBufferDefaults(defaults)
    // The leading null choice lets a picker hold no explicit value, matching the nullable buffer
    // fields, ahead of the minute options.
    val choices = listOf<Int?>(null) + calendarEventBufferMinutes
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        HorizontalDivider()
        Text(tr("calendar.time_buffers"), fontWeight = FontWeight.Bold)
        Text(tr("calendar.time_buffers_help"), style = MaterialTheme.typography.bodySmall)
        // This note appears only when more than one set of defaults was loaded and the shared
        // defaults lack a before or after value.
        if (defaults.size > 1 &&
            (sharedDefaults.beforeMinutes == null || sharedDefaults.afterMinutes == null)
        ) {
            Text(
                tr("calendar.time_buffers_recipient_defaults"),
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Each callback copies the current buffers and replaces only its own side. Keying remember
        // on buffers rebuilds the lambda after every change; a stale copy would overwrite an edit
        // made on the other side.
        CalendarTimeBufferPicker(
            label = "team_calendar.buffer_before",
            value = buffers.beforeMinutes,
            choices = choices,
            enabled = enabled,
            defaultMinutes = sharedDefaults.beforeMinutes,
            onChange = remember(onChange, buffers) {
                { minutes -> onChange(buffers.copy(beforeMinutes = minutes)) }
            }
        )
        CalendarTimeBufferPicker(
            label = "team_calendar.buffer_after",
            value = buffers.afterMinutes,
            choices = choices,
            enabled = enabled,
            defaultMinutes = sharedDefaults.afterMinutes,
            onChange = remember(onChange, buffers) {
                { minutes -> onChange(buffers.copy(afterMinutes = minutes)) }
            }
        )
    }
}

suspend fun readCalDavSeriesMaster(
    reader: AccountCalendarEventReader,
    account: AccountDraft,
    calendar: CalendarCollection,
    occurrence: CalendarEvent
): CalendarEvent {
    // Reads the original resource and picks the series master: the component
    // with the occurrence's base UID and no recurrence id.
    val fallbackTimeZone = calendarOriginalDefaultTimeZone()
    // The occurrence's resourceId serves as the resource URL, and the same fallback time zone is
    // used here and when parsing below.
    val original = reader.readOriginalResource(
        account = account,
        calendar = calendar,
        resourceUrl = occurrence.resourceId,
        interpretationTimeZone = fallbackTimeZone
    )
    val components = readCalendarFileInContext(original.icalendar, fallbackTimeZone)
    // single throws if no component or more than one matches. The copy keeps the occurrence's
    // calendar and source but takes href and etag from the resource just read.
    return components
        .single { it.uid == calendarBaseUid(occurrence) && it.recurrenceId == null }
        .copy(
            calendarId = occurrence.calendarId,
            origin = CalendarEventOrigin.CALDAV,
            sourceName = occurrence.sourceName,
            resourceId = original.href,
            etag = original.etag
        )
}
