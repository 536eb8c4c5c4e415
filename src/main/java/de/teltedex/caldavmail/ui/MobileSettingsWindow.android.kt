package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

/**
 * Mobile settings page shown as a full-width, edge-to-edge Android dialog window.
 *
 *  - The dialog is opened with `decorFitsSystemWindows = false` and without the
 *    platform default width.
 *  - The dialog's Window is reached via [LocalView]; its background dim is
 *    cleared and light status/navigation bar appearance is applied.
 *
 * [onBack] is invoked when the dialog is dismissed via back press.
 */
@Composable
fun SettingsPageNativeWindow(
    onBack: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Clicks outside do not dismiss the dialog, so back press is the only built-in way to close it
    // and reach onBack.
    Dialog(
        onDismissRequest = onBack,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
        ),
    ) {
        val view = LocalView.current
        // Keyed on view, so the window setup reruns if the dialog view changes. Nothing is
        // restored on dispose.
        DisposableEffect(view) {
            (view.parent as? DialogWindowProvider)?.window?.let { window ->
                // Remove the dim behind the dialog and use dark system bar icons.
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                // Light appearance selects dark bar icons.
                WindowCompat.getInsetsController(window, view).apply {
                    isAppearanceLightStatusBars = true
                    isAppearanceLightNavigationBars = true
                }
            }
            onDispose { }
        }
        content()
    }
}
