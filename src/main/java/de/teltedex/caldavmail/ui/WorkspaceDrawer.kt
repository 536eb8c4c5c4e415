/*
 * Turns horizontal drags into swipe directions: onHorizontalSwipe sums one drag's movement and
 * reports a direction at drag end once the sum passes 40dp, and swipeRightDrawer maps that
 * direction onto toggling an expanded flag.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

@Composable
fun Modifier.swipeRightDrawer(enabled: Boolean, expanded: Boolean, onChange: (Boolean) -> Unit): Modifier {
    // When collapsed, direction 1 expands; when expanded, -1 collapses; any other pair does
    // nothing.
    val callback = remember(expanded, onChange) {
        { direction: Int ->
            if ((!expanded && direction > 0) || (expanded && direction < 0)) onChange(!expanded)
        }
    }
    return onHorizontalSwipe(enabled, callback)
}

@Composable
fun Modifier.onHorizontalSwipe(enabled: Boolean, onSwipe: (Int) -> Unit): Modifier {
    // Read before the enabled check so the handler, keyed on this stable state and on Unit, keeps
    // its gesture loop yet calls the newest onSwipe.
    val swipeState = rememberUpdatedState(onSwipe)
    if (!enabled) {
        return this
    }
    val inputHandler = remember(swipeState) {
        PointerInputEventHandler {
            // At density 2 this is 80px, so a drag totalling -100px reports 1 and one of 60px
            // reports nothing.
            val thresholdPx = 40.dp.toPx()
            var total = 0f
            detectHorizontalDragGestures(
                onDragStart = { total = 0f },
                onDragEnd = {
                    // A leftward swipe reports 1, a rightward swipe -1.
                    if (total < -thresholdPx) swipeState.value(1)
                    else if (total > thresholdPx) swipeState.value(-1)
                },
                onHorizontalDrag = { change, dragAmount ->
                    change.consume()
                    total += dragAmount
                },
            )
        }
    }
    return pointerInput(Unit, inputHandler)
}
