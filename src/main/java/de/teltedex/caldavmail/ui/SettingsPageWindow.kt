package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable

/** A settings page shown in its own window. */
interface SettingsPageWindow {
    /**
     * Draws content in its own window. onClose is the dismiss callback.
     */
    @Composable
    fun Show(
        onClose: () -> Unit,
        content: @Composable () -> Unit,
    )
}
