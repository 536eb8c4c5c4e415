/*
 * A reusable no-argument callback that only opens the context menu by setting its expanded flag to
 * true; it never closes it.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

internal class ContextMenuOpener(
    private val contextExpandedDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        contextExpandedDelegate.value = true
    }
}
