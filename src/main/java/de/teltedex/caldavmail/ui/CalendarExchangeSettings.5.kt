/*
 * Builds a scrollable confirmation body for replacing stored calendar events with imported ones.
 * It names the target calendar and picks a message by import shape: a single overridden
 * occurrence, a recurring series, or a single event. It then shows the stored and file versions'
 * title and start, and adds a warning when the file's sequence is lower.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Asks the user to confirm replacing stored calendar events with the ones from an
// imported file and compares the stored version with the file version.
@Composable
internal fun ReplacementConfirmationText(
    reviewed: CalendarFileReplacement,
) {
    // Height is capped at 400dp; anything taller scrolls inside the column.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 400.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            tr(
                "invitation.import_replace_confirm",
                "calendar" to reviewed.target.name,
            ),
        )
        val messageKey = when {
            // singleOrNull yields null for zero or several incoming events, so this case needs
            // exactly one event with a recurrenceId. Because it is checked first, that event wins
            // even if it also carries a rule.
            !reviewed.incoming.singleOrNull()?.recurrenceId.isNullOrBlank() ->
                "invitation.import_replace_occurrence"
            (reviewed.incoming + reviewed.oldEvents).any {
                // A rule or recurrence properties on any stored or incoming event marks the import
                // as a series.
                !it.recurrenceRule.isNullOrBlank() || it.recurrenceProperties.isNotBlank()
            } -> "invitation.import_replace_series"
            else -> "invitation.import_replace_single"
        }
        Text(tr(messageKey))

        // Prefer the master event over overridden occurrences for the comparison.
        val before = reviewed.oldEvents.firstOrNull { it.recurrenceId.isNullOrBlank() }
            ?: reviewed.oldEvents.first()
        // Both lists must be non-empty, since first() throws on an empty list.
        val after = reviewed.incoming.firstOrNull { it.recurrenceId.isNullOrBlank() }
            ?: reviewed.incoming.first()
        Text(
            "${tr("invitation.import_stored_version")}\n${before.title}\n" +
                "${calendarInputDate(before.startEpochMillis)} " +
                calendarInputTime(before.startEpochMillis),
        )
        Text(tr("invitation.import_replaced_by"))
        Text(
            "${tr("invitation.import_file_version")}\n${after.title}\n" +
                "${calendarInputDate(after.startEpochMillis)} " +
                calendarInputTime(after.startEpochMillis),
        )
        // Only a strictly lower sequence warns: file 2 against stored 3 warns, while 3 against 3
        // does not.
        if (after.sequence < before.sequence) {
            Text(
                tr("invitation.import_older_version"),
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
