/*
 * Works as a key-event callback: a key-down of Enter or numpad Enter runs applyMinimum and returns
 * true. Every other event, including key-up, returns false and is left unconsumed.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Handles Enter/Numpad-Enter key events for the minimum-value input.
 */
internal class EnterKeyHandler(
    private val applyMinimum: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean =
        if (keyEvent.type == KeyEventType.KeyDown && (keyEvent.key == Key.Enter || keyEvent.key == Key.NumPadEnter)) {
            applyMinimum()
            true
        } else false
}
