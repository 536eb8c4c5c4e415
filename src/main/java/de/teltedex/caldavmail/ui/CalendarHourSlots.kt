/*
 * Draws a day column of 24 hour rows, turns taps into hour indices and overlays a marker on one
 * chosen hour. Lines are placed in pixels from hourHeightPx while the marker is offset in Dp from
 * hourHeight, so both must give the same height for the two to line up. The tap handler restarts
 * only when hourHeightPx changes, and reads onHour through rememberUpdatedState so it always calls
 * the latest callback.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun CalendarTouchHourSlots(
    hourHeight: Dp,
    hourHeightPx: Int,
    tint: Color,
    divider: Color,
    markedHour: Int?,
    onHour: (Int) -> Unit,
    marker: @Composable () -> Unit,
) {
    val selectHour by rememberUpdatedState(onHour)
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .drawBehind {
                    drawRect(tint)
                    // Strokes use twice this, one dp wide; the border stroke is centred on the box
                    // edge, so half of it falls outside.
                    val rule = 0.5.dp.toPx()
                    drawRect(
                        divider,
                        style = Stroke(width = rule * 2f),
                    )
                    // Only the inner boundaries are drawn here; the top and bottom edges come from
                    // the border. With hourHeightPx 60 the lines run from y 60 to y 1380.
                    for (hour in 1..23) {
                        val y = (hour * hourHeightPx).toFloat()
                        drawLine(
                            divider,
                            start = Offset(0f, y),
                            end = Offset(size.width, y),
                            strokeWidth = rule * 2f,
                        )
                    }
                }
                .pointerInput(hourHeightPx) {
                    // Map the tapped vertical position to the hour slot under it.
                    detectTapGestures { position ->
                        val hour = (position.y / hourHeightPx).toInt()
                        // The sign check is needed because toInt truncates toward zero: y -30
                        // gives -0.5, which becomes 0. With hourHeightPx 60, y 150 selects hour 2,
                        // and y 1440 or more gives 24 or higher and is ignored.
                        if (position.y >= 0f && hour in 0..23) selectHour(hour)
                    }
                },
    ) {
        // When markedHour is null, no marker is drawn.
        markedHour?.let { hour ->
            Box(
                modifier =
                    Modifier
                        .offset(y = hourHeight * hour)
                        .fillMaxWidth()
                        .height(hourHeight),
            ) {
                // The marker fills exactly one hour row.
                marker()
            }
        }
    }
}
