/*
 * Follows one pointer gesture over the message reader, from first press until every finger lifts,
 * and turns it into a pinch zoom, a pan, or a horizontal swipe to another message. Scale, pan and
 * viewport size are caller-owned state, so they persist across gestures. Swipe distances and flags
 * reset on each call. Events are read in the Initial pass, so this handler can consume them before
 * descendants handle them.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.abs

private suspend fun AwaitPointerEventScope.wholeMessageZoom(
    horizontalPagingHandledExternally: Boolean,
    onNavigateMessage: (Int) -> Unit,
    readingScale: MutableState<Float>,
    readingPan: MutableState<Offset>,
    readingViewportSize: MutableState<IntSize>,
) {
    // Per-gesture accumulators. Once a second finger appears, multiTouchSeen blocks swipe
    // navigation for the rest of the gesture.
    var horizontalDistance = 0f
    var verticalDistance = 0f
    var horizontalSwipe = false
    var multiTouchSeen = false

    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val pressed = event.changes.count { it.pressed }
        val gesturePan = event.calculatePan()

        if (pressed >= 2) {
            multiTouchSeen = true
            // Zoom multiplies and clamps to 1..5: scale 4 pinched by 1.5 gives 6, stored as 5.
            val updatedScale = (readingScale.value * event.calculateZoom()).coerceIn(1f, 5f)
            val proposedPan = readingPan.value + gesturePan
            readingScale.value = updatedScale
            readingPan.value = clampReadingPan(
                proposedPan,
                updatedScale,
                readingViewportSize.value,
            )
            event.changes.forEach { it.consume() }
        } else if (readingScale.value > 1.001f && pressed == 1) {
            // One finger on a zoomed page pans. A scale up to 1.001 counts as unzoomed.
            readingPan.value = clampReadingPan(
                readingPan.value + gesturePan,
                readingScale.value,
                readingViewportSize.value,
            )
            event.changes.forEach { it.consume() }
        } else if (
            !multiTouchSeen &&
            readingScale.value <= 1.001f &&
            !horizontalPagingHandledExternally
        ) {
            horizontalDistance += gesturePan.x
            verticalDistance += gesturePan.y
            // Example: 100 across and 70 down locks a swipe once 100 reaches touch slop, since 100
            // > 87.5. 80 across and 70 down does not.
            if (!horizontalSwipe && abs(horizontalDistance) >= viewConfiguration.touchSlop &&
                abs(horizontalDistance) > abs(verticalDistance) * 1.25f
            ) {
                horizontalSwipe = true
            }
            if (horizontalSwipe) {
                event.changes.forEach { it.consume() }
            }
        }

        if (event.changes.none { it.pressed }) {
            break
        }
    }

    // Navigation is decided only after release, from whole-gesture totals and a 72 dp threshold. A
    // null offset means no move.
    val navigationThreshold = 72.dp.toPx()
    val navigationOffset = mailNavigationOffset(
        horizontalDistance,
        verticalDistance,
        navigationThreshold,
    )
    // Rechecked because a pinch may start after the swipe has locked.
    if (
        !horizontalPagingHandledExternally &&
        !multiTouchSeen &&
        readingScale.value <= 1.001f &&
        horizontalSwipe &&
        navigationOffset != null
    ) {
        onNavigateMessage(navigationOffset)
    }
}
