/*
 * Draws the platform painter for a navigation section at the chrome's icon size and returns true,
 * or returns false without drawing when no painter exists.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import de.teltedex.caldavmail.domain.AppSection

@Composable
fun DesktopSectionArtwork(section: AppSection): Boolean {
    val painter = platformDesktopSectionPainter(section) ?: return false
    Image(painter, null, Modifier.size(DesktopChrome.iconSize(section)))
    return true
}
