/*
 * Forwards back presses to the AndroidX Compose BackHandler while enabled is true.
 */
package de.teltedex.caldavmail.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
    BackHandler(enabled, onBack)
}
