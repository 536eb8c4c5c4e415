/*
 * A Compose zoom control that wraps CompactSlider in its own pointer handler, which takes gestures
 * on the Initial pass and turns taps and horizontal drags into whole zoom steps in 0..maxZoom. The
 * handler calls onZoom only when the step changes. Two pure functions do the math: one counts drag
 * steps past the touch slop, and the other maps a tap to the nearest step. In right-to-left
 * layouts, x positions and deltas are mirrored so moving toward the end always raises zoom.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.roundToInt

/** Zoom slider that handles taps and horizontal drags itself, one step at a time. */
@Composable
fun NotesZoomSlider(
    zoom: Int,
    maxZoom: Int,
    label: String,
    onZoom: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read latest values at gesture start without restarting the pointer
    // handler after every discrete zoom step.
    val currentZoom = rememberUpdatedState(zoom)
    val changeZoom = rememberUpdatedState(onZoom)
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val thumbDiameter = 42.dp
    Box(
        modifier = modifier.pointerInput(isRtl, maxZoom) {
            val touchSlop = 6.dp.toPx()
            val thumbRadius = thumbDiameter.toPx() / 2f
            awaitEachGesture {
                val down = awaitFirstDown(pass = PointerEventPass.Initial)
                // Consume the down so the gesture stays with the slider.
                down.consume()

                // The track is inset by one thumb radius at each end, so the thumb center never
                // crosses the box edge.
                val trackStart = thumbRadius
                // Evaluate the complete gesture in this slider's local space.
                val trackWidth = (size.width - (2f * trackStart)).coerceAtLeast(1f)
                // For example, a 342 dp box gives a 300 dp track, and with maxZoom 5 that is 60 dp
                // per step.
                val stepWidth = trackWidth / maxZoom
                val gestureStartZoom = currentZoom.value
                // The tap position is measured from the leading edge, matching the mirrored
                // horizontal delta below.
                val gestureStartX = if (isRtl) size.width - down.position.x else down.position.x
                var dragging = false
                var selectedZoom = gestureStartZoom

                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    event.changes.forEach { it.consume() }
                    // A second pressed finger ends the slider gesture, leaving any step already
                    // reported in place.
                    if (event.changes.any { it.id != down.id && it.pressed }) break

                    val delta = change.position - down.position
                    val horizontalDelta = if (isRtl) -delta.x else delta.x
                    if (!dragging && abs(delta.y) >= touchSlop && abs(delta.y) > abs(horizontalDelta)) {
                        // A mostly vertical gesture ends the slider interaction.
                        break
                    }
                    // Once set, dragging stays true, so returning the finger near the start yields
                    // the start step rather than a tap.
                    if (abs(horizontalDelta) >= touchSlop) dragging = true

                    val nextZoom = if (dragging) {
                        // Steps are counted relative to the gesture start.
                        notesZoomDragStep(
                            start = gestureStartZoom,
                            maxZoom = maxZoom,
                            delta = horizontalDelta,
                            slop = touchSlop,
                            stepWidth = stepWidth,
                        )
                    } else if (!change.pressed) {
                        // A short tap snaps directly to the touched step.
                        notesZoomTapStep(
                            start = gestureStartZoom,
                            maxZoom = maxZoom,
                            x = gestureStartX,
                            inset = trackStart,
                            width = trackWidth,
                        )
                    } else {
                        selectedZoom
                    }
                    // Moving back and forth during one drag can report several steps, but never
                    // the same step twice in a row.
                    if (nextZoom != selectedZoom) {
                        selectedZoom = nextZoom
                        changeZoom.value(nextZoom)
                    }
                    if (!change.pressed) break
                }
            }
        },
    ) {
        CompactSlider(
            value = zoom.toFloat(),
            onValueChange = { onZoom(it.roundToInt()) },
            valueRange = 0f..maxZoom.toFloat(),
            modifier = Modifier.fillMaxWidth()
                .semantics(mergeDescendants = false) { contentDescription = label },
            steps = maxZoom - 1,
            height = 48.dp,
            trackHeight = 18.dp,
            touchTargetSize = thumbDiameter,
        )
    }
}

/**
 * Movement below slop keeps start; past it, one step is taken at once and another each stepWidth.
 * With slop 6, stepWidth 60 and delta 70, steps = 1 + (64/60).toInt() = 2.
 */
internal fun notesZoomDragStep(
    start: Int,
    maxZoom: Int,
    delta: Float,
    slop: Float,
    stepWidth: Float,
): Int {
    if (abs(delta) < slop) return start
    val steps = 1 + ((abs(delta) - slop) / stepWidth).toInt()
    val direction = if (delta > 0f) 1 else -1
    return (start + direction * steps).coerceIn(0, maxZoom)
}

/**
 * Taps within one thumb radius of the current thumb center keep start. With inset 21, width 300,
 * maxZoom 5, start 2: thumbX is 141, and a tap at 200 gives (179/300)·5 ≈ 2.98, rounded to 3.
 */
internal fun notesZoomTapStep(
    start: Int,
    maxZoom: Int,
    x: Float,
    inset: Float,
    width: Float,
): Int {
    val thumbX = inset + (start * width / maxZoom)
    if (abs(x - thumbX) <= inset) return start
    return (((x - inset) / width) * maxZoom).roundToInt().coerceIn(0, maxZoom)
}
