/*
 * Shows a dialog of colour swatches for one calendar and reports the chosen "#RRGGBB" value. The
 * chosen colour is kept in local state, so tapping a swatch only outlines it, and onPick receives
 * the value only when Save is pressed. Cancel and dismissal both call onDismiss, so the earlier
 * colour stays.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** The colours offered besides the calendar's own default: distinct enough side by side in the month. */
private val calendarPickerColors = listOf(
    "#1565C0", "#2E8B57", "#C0622F", "#8A4FBF", "#1E8C99", "#B83E6E", "#C62828", "#6D4C41",
)

/**
 * Picks one colour for a calendar as "#RRGGBB"; the calendar's default colour comes first, so
 * picking it undoes an earlier choice.
 */
@Composable
internal fun CalendarColorPickerDialog(
    calendarName: String,
    initialColor: String,
    defaultColor: String,
    onDismiss: () -> Unit,
    onPick: (String) -> Unit,
) {
    // Keyed on initialColor, so a new initial colour resets the choice. Upper-casing lets it match
    // the upper-cased swatch list: "#1565c0" becomes "#1565C0" and outlines that swatch.
    var chosen by remember(initialColor) { mutableStateOf(initialColor.uppercase()) }
    // Save passes the chosen value even when it is unchanged or is the default.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${tr("actions.set_favorite_color")}: $calendarName") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                (listOf(defaultColor.uppercase()) + (calendarPickerColors - defaultColor.uppercase())).chunked(5).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The default comes first and is removed from the offered list, so it
                        // never appears twice. chunked(5) then lays out nine swatches as rows of 5
                        // and 4. Each swatch passes its own hex as calendarColor's one-entry map,
                        // so the hex is parsed rather than hashed from the id.
                        row.forEach { hex ->
                            Box(
                                Modifier.size(36.dp)
                                    .background(calendarColor(hex, mapOf(hex to hex)), CircleShape)
                                    .border(if (hex == chosen) 3.dp else 0.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                                    .clickable { chosen = hex }
                                    .semantics { contentDescription = hex },
                            )
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onPick(chosen) }) { Text(tr("common.save")) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("common.cancel")) } },
    )
}
