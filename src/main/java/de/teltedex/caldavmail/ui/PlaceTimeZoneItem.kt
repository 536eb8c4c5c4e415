package de.teltedex.caldavmail.ui

import androidx.compose.foundation.clickable
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import de.teltedex.caldavmail.domain.PlaceTimeZoneCandidate
import de.teltedex.caldavmail.domain.ContactTimeZoneChoice
import de.teltedex.caldavmail.domain.contactTimeZone

/**
 * One place found by the search, with the zone it lies in. A place whose zone this device does
 * not know is listed but cannot be chosen, since only known zones can be saved.
 */
@Composable
internal fun PlaceTimeZoneItem(
    place: PlaceTimeZoneCandidate,
    language: String,
    now: Long,
    enabled: Boolean,
    busy: Boolean,
    onSelect: (ContactTimeZoneChoice) -> Unit,
) {
    val zone = remember(place.timeZoneId, language, now) { contactTimeZone(place.timeZoneId, language, now) }
    ListItem(
        headlineContent = { Text(listOf(place.name, place.region, place.country).filter { it.isNotBlank() }.joinToString(", ")) },
        supportingContent = { Text(zone?.let { "${it.label} · ${it.id} · ${it.offset}" } ?: place.timeZoneId) },
        modifier = Modifier.clickable(enabled = enabled && !busy && zone != null) { zone?.let(onSelect) },
    )
}
