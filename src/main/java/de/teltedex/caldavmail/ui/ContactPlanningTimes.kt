/*
 * Renders, for an event's start and end in milliseconds or similar Long values, one block per
 * contact time zone: a line with the zone's type label and value, then a line with the event's
 * local time in that zone or a status message. Local times come from contactPlanningClock, cached
 * per zone with remember. Labels come from tr and the current LocalMorgaI18n language.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.ContactPlanningTimeZone
import de.teltedex.caldavmail.domain.contactPlanningClock

@Composable
fun ContactPlanningTimes(
    zones: List<ContactPlanningTimeZone>,
    start: Long?,
    end: Long?,
    allDay: Boolean
) {
    // With no zones, nothing is drawn, not even the padded column.
    if (zones.isEmpty()) return
    val language = LocalMorgaI18n.current.language.code
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        // The shared heading appears only when there are two or more zones.
        if (zones.size > 1) {
            Text(
                tr("calendar.contact_zone_multiple"),
                style = MaterialTheme.typography.bodySmall
            )
        }
        zones.forEach { zone ->
            val clock = remember(zone, start, end, language) {
                if (start == null || end == null) {
                    null
                } else {
                    contactPlanningClock(zone, start, end, language)
                }
            }
            // Any valueType other than these three falls back to a generic unknown-type label.
            val typeKey = when (zone.valueType) {
                "uri" -> "contacts.zone_type_uri"
                "text" -> "contacts.zone_type_text"
                "utc-offset" -> "contacts.zone_type_offset"
                else -> "calendar.contact_zone_unknown_type"
            }
            val typeLabel = tr(typeKey)
            // For text zones with a clock, the clock's zoneLabel is shown before the raw value,
            // giving "label · value".
            val displayZone = if (clock != null && zone.valueType == "text") {
                "${clock.zoneLabel} · ${zone.value}"
            } else {
                zone.value
            }
            Text(
                tr("calendar.contact_zone", "type" to typeLabel, "value" to displayZone),
                style = MaterialTheme.typography.bodySmall
            )
            // The branch order matters. allDay wins even when times exist. An empty or inverted
            // range such as end 100 and start 200 shows pending before the clock is consulted.
            val timeText = when {
                allDay -> tr("calendar.contact_zone_all_day")
                start == null || end == null || end <= start ->
                    tr("calendar.contact_zone_pending")

                clock == null -> tr("calendar.contact_zone_unavailable")
                else -> tr(
                    "calendar.contact_local_time",
                    "start" to clock.start,
                    "end" to clock.end,
                    "offset" to if (clock.startOffset == clock.endOffset) {
                        // Equal offsets print once. Different ones print as "start → end".
                        clock.startOffset
                    } else {
                        "${clock.startOffset} → ${clock.endOffset}"
                    }
                )
            }
            Text(
                timeText,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
