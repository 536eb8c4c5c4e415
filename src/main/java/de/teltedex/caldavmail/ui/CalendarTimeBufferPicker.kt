package de.teltedex.caldavmail.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/**
 * One side of an event's time buffer ([label] is a translation key): a row of [choices] in
 * minutes, the chosen one bold. Null keeps the share's buffer, so it is shown as the default,
 * with [defaultMinutes] when every share agrees on one.
 */
@Composable
internal fun CalendarTimeBufferPicker(
    label: String,
    value: Int?,
    choices: List<Int?>,
    enabled: Boolean,
    defaultMinutes: Int?,
    onChange: (Int?) -> Unit,
) {
    Text(tr(label))
    Row(Modifier.horizontalScroll(rememberScrollState())) {
        choices.forEach { minutes ->
            TextButton(enabled = enabled, onClick = { onChange(minutes) }) {
                Text(
                    if (minutes != null) {
                        tr("calendar.time_buffer_minutes", "count" to minutes)
                    } else {
                        tr("calendar.time_buffer_default") +
                            defaultMinutes?.let { " (${tr("calendar.time_buffer_minutes", "count" to it)})" }.orEmpty()
                    },
                    fontWeight = if (minutes == value) FontWeight.Bold else null,
                )
            }
        }
    }
}
