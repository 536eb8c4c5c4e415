/*
 * Shows a note when a local time maps to no instant or to several, with one radio row per
 * candidate instant that passes its epoch millis back through onSelect.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

/** Flags a local time that falls into a gap or repeats, and lets the user pick one of the repeated instants. */
@Composable
fun CalendarLocalTimeSelection(
    labelKey: String,
    choices: List<CalendarLocalTimeChoice>?,
    selected: Long?,
    enabled: Boolean,
    onSelect: (Long) -> Unit,
) {
    // Null, or exactly one choice (an unambiguous time), renders nothing; an empty list means the
    // time falls in a gap.
    if (choices == null || choices.size == 1) return
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // An empty list gives the gap message in the error colour; otherwise the repeated message
        // uses the normal text colour.
        Text(
            "${tr(labelKey)}: ${
                tr(
                    if (choices.isEmpty()) "calendar.time_gap"
                    else "calendar.time_repeated",
                )
            }",
            color = if (choices.isEmpty()) MaterialTheme.colorScheme.error
            else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodySmall,
        )
        // Only index 0 is labelled earlier; every later index is labelled later, each with its
        // offset.
        choices.forEachIndexed { index, choice ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A row is checked only when selected equals its epochMillis, so an unmatched or
                // null selection checks none.
                RadioButton(
                    selected = selected == choice.epochMillis,
                    onClick = { onSelect(choice.epochMillis) },
                    enabled = enabled,
                )
                // The label repeats the radio's click, so either control selects the same instant.
                TextButton(
                    onClick = { onSelect(choice.epochMillis) },
                    enabled = enabled,
                ) {
                    Text(
                        tr(
                            if (index == 0) "calendar.time_earlier"
                            else "calendar.time_later",
                            "offset" to choice.offset,
                        ),
                    )
                }
            }
        }
    }
}
