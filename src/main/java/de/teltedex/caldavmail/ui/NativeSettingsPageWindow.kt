/*
 * Implements SettingsPageWindow by delegating to SettingsPageNativeWindow, passing the back
 * callback and content through unchanged.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable

internal object NativeSettingsPageWindow : SettingsPageWindow {
    @Composable
    override fun Show(onBack: () -> Unit, content: @Composable () -> Unit) {
        SettingsPageNativeWindow(onBack = onBack, content = content)
    }
}
