package de.teltedex.caldavmail.ui

import androidx.compose.foundation.clickable
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import de.teltedex.caldavmail.domain.ContactTimeZoneChoice

/**
 * One zone of the time-zone list: its name over the id and the current offset, so zones that
 * share a name can be told apart. Tapping it chooses the zone.
 */
@Composable
internal fun ContactTimeZoneChoiceItem(
    zone: ContactTimeZoneChoice,
    onSelect: (ContactTimeZoneChoice) -> Unit,
    enabled: Boolean,
) {
    ListItem(
        headlineContent = { Text(zone.label) },
        supportingContent = { Text("${zone.id} · ${zone.offset}") },
        modifier = Modifier.clickable(enabled = enabled) { onSelect(zone) },
    )
}
