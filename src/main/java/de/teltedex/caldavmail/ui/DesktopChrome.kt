/*
 * Fixed pixel sizes for the desktop bars, headers and section icons.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AppSection

object DesktopChrome {
    val BarThickness: Dp = 48.dp
    val HeaderHeight: Dp = 24.dp
    val IconSize: Dp = 36.dp

    /**
     * Both settings sections get 26dp icons; every other section uses IconSize.
     */
    fun iconSize(section: AppSection): Dp = when (section) {
        AppSection.SETTINGS, AppSection.MAIL_SETTINGS -> 26.dp
        else -> IconSize
    }
}
