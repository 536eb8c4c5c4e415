/*
 * Builds a pointer handler that resizes the list pane while the divider grip is dragged. Each
 * gesture records the grip's root-space start position and a clamped start width. On every move it
 * passes that width plus the horizontal travel, clamped to the bounds, to the current resize
 * callback.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

internal fun dividerGestureHandler(
    minListWidth: Float,
    maxListWidth: Float,
    resizingFromDesktop: MutableState<Boolean>,
    listToReadingDirection: Int,
    density: Density,
    resizeGripCoordinates: MutableState<LayoutCoordinates?>,
    listWidth: State<Float>,
    resizeListWidth: State<(Float) -> Unit>
): PointerInputEventHandler = PointerInputEventHandler {
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        // Mouse presses without the primary button are ignored, and touch input is not filtered
        // here.
        if (down.type == PointerType.Mouse && !currentEvent.buttons.isPrimaryPressed) return@awaitEachGesture
        val gripCoordinates = resizeGripCoordinates.value ?: return@awaitEachGesture
        if (!gripCoordinates.isAttached) return@awaitEachGesture
        // Root coordinates keep the measured travel stable while the grip itself moves as the pane
        // resizes.
        val startX = gripCoordinates.localToRoot(down.position).x
        val startWidth = listWidth.value.dp.coerceIn(minListWidth.dp, maxListWidth.dp).value
        down.consume()
        resizingFromDesktop.value = true
        // The resizing flag is cleared however the gesture ends.
        try {
            while (true) {
                val event = awaitPointerEvent()
                // The drag stops if the original pointer disappears or the grip is gone or
                // detached.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                val currentGripCoordinates = resizeGripCoordinates.value ?: break
                if (!currentGripCoordinates.isAttached) break
                val currentX = currentGripCoordinates.localToRoot(change.position).x
                // For example, with direction -1, moving 30 px right gives a delta of -30 px,
                // which shrinks the list.
                val deltaPx = listToReadingDirection * (currentX - startX)
                val deltaDp = with(density) { deltaPx.toDp() }
                resizeListWidth.value((startWidth.dp + deltaDp).coerceIn(minListWidth.dp, maxListWidth.dp).value)
                change.consume()
                // The release position is still applied before the loop ends.
                if (!change.pressed) break
            }
        } finally {
            resizingFromDesktop.value = false
        }
    }
}
