/*
 * Builds display names for team calendar feeds and a toggle button that shows or hides a calendar.
 * A name comes from the feed itself, or else from a translated text that carries the last six
 * characters of an id. The composable name functions read the current i18n from a composition
 * local. The button draws its own eye icon and sets a localized accessibility label that follows
 * the visible state.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.TeamCalendarFeed

@Composable
fun teamCalendarName(calendar: TeamCalendarFeed): String {
    // The internal overload takes the i18n explicitly, so it can run outside a composition.
    return teamCalendarName(calendar, LocalMorgaI18n.current)
}

// Falls back to a generic name carrying the last six characters of the id.
internal fun teamCalendarName(calendar: TeamCalendarFeed, i18n: MorgaI18n): String {
    return calendar.name.ifBlank {
        i18n.text("team_calendar.anonymous_calendar", mapOf("id" to calendar.id.takeLast(6)))
    }
}

@Composable
fun teamCalendarGroupName(calendars: List<TeamCalendarFeed>): String {
    // first() throws on an empty list, so callers must pass at least one feed; a multi-feed group
    // is labelled by the first feed's ownerId, e.g. "owner-987654321" gives "654321".
    val source = calendars.first()
    return if (calendars.size == 1) {
        teamCalendarName(source)
    } else {
        tr("team_calendar.received_group", "id" to source.ownerId.takeLast(6))
    }
}

@Composable
fun CalendarVisibilityButton(
    visible: Boolean,
    onChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    // The label names the action the tap performs, so a visible calendar reads "hide".
    val label = tr(if (visible) "settings.calendar_hide" else "settings.calendar_show")
    IconToggleButton(
        checked = visible,
        onCheckedChange = onChange,
        modifier = Modifier
            .size(36.dp)
            .semantics { this.contentDescription = label },
        enabled = enabled,
    ) {
        // The draw lambda is remembered and keyed on color and visible, so it is rebuilt only when
        // one of them changes.
        val color = if (visible) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
        // Eye icon: outline and pupil, crossed out when hidden.
        val draw: DrawScope.() -> Unit = remember(color, visible) {
            {
                // The stroke scales with the canvas: at 21dp it is about 1.6dp.
                val stroke = size.width * 0.075f
                // The offsets and sizes keep the oval centred: 0.08 + 0.84 leaves 0.08 on each
                // side.
                drawOval(
                    color = color,
                    topLeft = Offset(size.width * 0.08f, size.height * 0.23f),
                    size = Size(size.width * 0.84f, size.height * 0.54f),
                    style = Stroke(width = stroke),
                )
                // With no center given, the pupil sits at the canvas centre.
                drawCircle(color, size.width * 0.12f)
                if (!visible) {
                    // The slash runs corner to corner, inset 12% on each side.
                    drawLine(
                        color = color,
                        start = Offset(size.width * 0.12f, size.height * 0.12f),
                        end = Offset(size.width * 0.88f, size.height * 0.88f),
                        strokeWidth = stroke,
                    )
                }
            }
        }
        Canvas(Modifier.size(21.dp), onDraw = draw)
    }
}
