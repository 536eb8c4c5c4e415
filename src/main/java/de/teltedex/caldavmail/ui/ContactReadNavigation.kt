/*
 * Supports stepping between contacts while one is being read. adjacentContact picks the entry just
 * before or after the one with a matching key, and contactReadSwipes watches single-finger touch
 * drags and calls onNavigate with true for a leftward swipe or false for a rightward one.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.dp
import kotlin.math.abs

internal fun <T> adjacentContact(
    entries: List<T>,
    currentKey: String,
    next: Boolean,
    key: (T) -> String,
): T? {
    // The first entry with a matching key counts as current, and an unknown key gives null; at
    // either end getOrNull also gives null, e.g. index 0 with next false looks up -1.
    val currentIndex = entries.indexOfFirst { key(it) == currentKey }
    if (currentIndex < 0) return null
    return entries.getOrNull(currentIndex + if (next) 1 else -1)
}

@Composable
internal fun Modifier.contactReadSwipes(
    currentKey: String,
    enabled: Boolean,
    onNavigate: (Boolean) -> Unit,
): Modifier {
    // The gesture loop reads the latest callback here, so pointerInput restarts only when
    // currentKey or enabled change.
    val navigate by rememberUpdatedState(onNavigate)
    return pointerInput(currentKey, enabled) {
        if (!enabled) return@pointerInput
        // The pixel distance depends on screen density, e.g. 112 px at density 2.
        val distanceThreshold = 56.dp.toPx()
        awaitEachGesture {
            val pointerId = awaitFirstDown(requireUnconsumed = false)
            // Mouse and stylus pointers are ignored.
            if (pointerId.type != PointerType.Touch) return@awaitEachGesture
            var total = Offset.Zero
            var horizontal = false
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.firstOrNull { it.id == pointerId.id }
                    ?: return@awaitEachGesture
                // A second finger or a consumed change ends the swipe.
                if (event.changes.any { it.id != pointerId.id && it.pressed } || change.isConsumed)
                    return@awaitEachGesture
                total += change.positionChange()
                if (!horizontal) {
                    // Vertical movement past the touch slop that is at least as large as the
                    // horizontal movement ends the gesture, so a tie counts as vertical.
                    if (abs(total.y) > viewConfiguration.touchSlop && abs(total.y) >= abs(total.x))
                        return@awaitEachGesture
                    if (abs(total.x) > viewConfiguration.touchSlop && abs(total.x) > abs(total.y)) {
                        horizontal = true
                    }
                }
                // Once the drag counts as horizontal, its changes are consumed so that other
                // handlers do not also act on them.
                if (horizontal) change.consume()
                if (!change.pressed) break
            }
            // A drag of −60 dp that ends in a lift passes the threshold, and its negative x gives
            // navigate(true).
            if (horizontal && abs(total.x) >= distanceThreshold) navigate(total.x < 0f)
        }
    }
}
