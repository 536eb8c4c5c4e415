package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Always false here, so callers must not rely on separate mail windows.
 */
fun platformMailWindowsSupported(): Boolean = false

/**
 * No resize cursor on Android; the modifier is returned unchanged.
 */
fun Modifier.desktopMailResizeCursor(active: Boolean = true): Modifier = this

// Separate mail windows are not supported on Android, so nothing is shown.
@Composable
internal fun PlatformMailWindow(title: String, onClose: () -> Unit, content: @Composable () -> Unit) {
}
