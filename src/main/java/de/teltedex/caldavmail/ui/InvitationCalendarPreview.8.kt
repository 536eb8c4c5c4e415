/*
 * Draws a time excerpt from `from` to `to` as a vertical axis inside BoxWithConstraints, with
 * maxHeight standing for `duration`. It draws one labelled divider per hour, then each event
 * layout as a tinted block placed by its start and end fractions of `duration` and split sideways
 * by its layout column. The left 54 dp hold the time labels.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import de.teltedex.caldavmail.domain.CalendarShowAs
import de.teltedex.caldavmail.domain.InvitationAnswer
import kotlin.math.ceil
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

// Content of the time excerpt's BoxWithConstraints: hourly grid lines with time
// labels, then one block per timed event placed in its layout column.
@Composable
internal fun BoxWithConstraintsScope.InvitationTimeExcerptContent(
    duration: Long,
    layouts: List<CalendarTimedEventLayout>,
    from: Long,
    to: Long,
    colors: Map<String, String>
) {
    // Width left for events after the 52 dp labels and a 2 dp gap, kept at least 1 dp so the
    // column widths below stay positive.
    val available = (maxWidth - 54.dp).coerceAtLeast(1.dp)
    val h = maxHeight
    // Hours are rounded up and the loop includes `rows`, so 2.5 hours gives lines at 0, 1, 2 and 3
    // hours; the last fraction is capped at 1.0 so it sits at the bottom.
    val rows = ceil(duration / 3_600_000.0).toInt()
    for (row in 0..rows) {
        val fraction = (row * 3_600_000.0 / duration).coerceAtMost(1.0).toFloat()
        // Capping the offset at the height minus 18 dp keeps the bottom label inside the box.
        Row(
            Modifier
                .offset(y = (h * fraction).coerceAtMost((h - 18.dp).coerceAtLeast(0.dp)))
                .fillMaxWidth()
        ) {
            Text(
                calendarInputTime((duration * fraction).toLong() + from),
                modifier = Modifier.width(52.dp),
                fontSize = 11.sp
            )
            HorizontalDivider(Modifier.weight(1f))
        }
    }
    for (layout in layouts) {
        val event = layout.event
        // The event is clipped to the window; with a two-hour window from 9:00, an event from 8:30
        // to 10:00 gives start 0 and end 0.5.
        val start = ((event.startEpochMillis.coerceAtLeast(from) - from).toFloat() / duration).coerceIn(0f, 1f)
        // Coercing to at least `start` keeps the block height from going negative.
        val end = ((event.endEpochMillis.coerceAtMost(to) - from).toFloat() / duration).coerceIn(start, 1f)
        val tint = calendarColor(event.calendarId, colors)
        val top = (h * start).coerceAtMost((h - 18.dp).coerceAtLeast(0.dp))
        // With 300 dp available, column 1 of 3 starts at 54 + 100 dp and is 100 dp wide.
        Column(
            Modifier
                .offset(54.dp + layout.column * available / layout.columnCount, top)
                .width(available / layout.columnCount)
                .height((h * end - top).coerceAtLeast(18.dp))
                .calendarTimedEventFill(tint, event)
                .padding(3.dp)
                .semantics {
                    // Screen readers get the unclipped start and end times.
                    contentDescription = event.title + " " +
                        calendarInputTime(event.startEpochMillis) + "\u2013" +
                        calendarInputTime(event.endEpochMillis)
                }
        ) {
            // Text is white only for busy, non-tentative events on a tint with luminance below
            // 0.4; all other events use the fixed dark color.
            Text(
                text = event.title,
                color = if (event.showAs == CalendarShowAs.BUSY &&
                    event.participationStatus != InvitationAnswer.TENTATIVE &&
                    tint.luminance() < 0.4f
                ) Color.White else Color(0xFF122A3A),
                fontSize = 11.sp,
                lineHeight = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }
}
