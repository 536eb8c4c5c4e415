package de.teltedex.caldavmail.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.teltedex.caldavmail.domain.StoredCalendarEvent

/**
 * One event of a source conflict's side: title and start, or marked deleted, so the two sides can
 * be compared row by row.
 */
@Composable
internal fun RecordRow(record: StoredCalendarEvent) {
    val event = record.event
    Text(
        "${event.title} · ${calendarInputDate(event.startEpochMillis)} ${calendarInputTime(event.startEpochMillis)}" +
            if (record.deleted) " · ${tr("calendar_core.deleted")}" else "",
        color = if (record.deleted) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
    )
}
