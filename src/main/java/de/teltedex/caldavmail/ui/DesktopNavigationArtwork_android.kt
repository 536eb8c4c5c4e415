/*
 * Supplies no section painter here, so DesktopSectionArtwork draws nothing and returns false.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import de.teltedex.caldavmail.domain.AppSection

@Composable
fun platformDesktopSectionPainter(section: AppSection): Painter? = null
