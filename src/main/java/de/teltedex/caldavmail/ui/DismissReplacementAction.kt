/*
 * Wraps the dismissal inputs in a no-argument function object, so invoking it calls
 * dismissReplacement with the stored flag, close callback and replacement state.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

internal class DismissReplacementAction(
    private val importAutomatically: Boolean,
    private val onExternalClose: () -> Unit,
    private val replacement: MutableState<CalendarFileReplacement?>,
) : () -> Unit {
    override fun invoke() {
        dismissReplacement(importAutomatically, onExternalClose, replacement)
    }
}
