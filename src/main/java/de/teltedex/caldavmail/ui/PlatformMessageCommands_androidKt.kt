/*
 * Gives composables an AndroidPlatformMessageCommands for the current Context, kept across
 * recompositions and rebuilt only when that Context changes.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberPlatformMessageCommands(): PlatformMessageCommands {
    val context = LocalContext.current
    return remember(context) { AndroidPlatformMessageCommands(context) }
}
