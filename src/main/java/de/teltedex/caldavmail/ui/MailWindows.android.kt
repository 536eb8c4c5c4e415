package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Always false here, so callers must not rely on separate mail windows.
 */
actual fun platformMailWindowsSupported(): Boolean = false

/**
 * No resize cursor on Android; the modifier is returned unchanged.
 */
actual fun Modifier.desktopMailResizeCursor(active: Boolean): Modifier = this

// Separate mail windows are not supported on Android, so nothing is shown.
@Composable
internal actual fun PlatformMailWindow(title: String, onClose: () -> Unit, content: @Composable () -> Unit) {
}
