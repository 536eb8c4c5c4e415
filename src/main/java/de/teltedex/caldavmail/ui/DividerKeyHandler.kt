/*
 * Builds a key handler that nudges the list pane width with the left and right arrow keys. It
 * passes a signed dp step to resizeListPane, which uses the same bounds and width callbacks.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp

internal fun dividerKeyHandler(
    listToReadingDirection: Int,
    minListWidth: Float,
    maxListWidth: Float,
    listWidth: State<Float>,
    resizeListWidth: State<(Float) -> Unit>
): (KeyEvent) -> Boolean {
    fun handleKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events act; key-up events and other keys return false so that they
        // propagate.
        if (event.type != KeyEventType.KeyDown) return false
        val key = event.key
        // Arrow keys move the divider in 16 dp steps.
        val baseDelta = when {
            key == Key.DirectionLeft -> -16
            key == Key.DirectionRight -> 16
            else -> return false
        }
        // For example, with direction -1, the Right key gives -16 dp.
        resizeListPane(
            minListWidth = minListWidth,
            maxListWidth = maxListWidth,
            listWidth = listWidth,
            resizeListWidth = resizeListWidth,
            deltaDp = (listToReadingDirection * baseDelta).dp
        )
        // Returning true marks the arrow key as consumed.
        return true
    }
    return { keyEvent -> handleKeyEvent(keyEvent) }
}
