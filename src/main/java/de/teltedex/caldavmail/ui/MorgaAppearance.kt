/*
 * Holds a fixed palette of opaque ARGB Compose colours. Most values repeat those in MorgaDesign,
 * and headerBlue has no counterpart there.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.ui.graphics.Color

object MorgaAppearance {
    val ink = Color(0xFF102F4C)
    val headerBlue = Color(0xFF1F6DC8)
    val blue = Color(0xFF175BC1)
    val Cyan = Color(0xFF19BCE5)
    val Gold = Color(0xFFF2CA6B)
    val paper = Color(0xFFFFFCF5)
    val Background = Color(0xFFF2F5F9)
    val line = Color(0xFFDCE3EC)
    val selected = Color(0xFFEAF2FF)
    val muted = Color(0xFF50647B)
    val Danger = Color(0xFFAB3038)
}
