/*
 * Defines fixed Compose colours as opaque ARGB values, plus two rounded-corner shapes, all in one
 * object.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Arayüzde kullanılan renkler ve köşe şekilleri. */
object MorgaDesign {
    val Ink = Color(0xFF102F4C)
    val Blue = Color(0xFF175BC1)
    val Cyan = Color(0xFF19BCE5)
    val Gold = Color(0xFFF2CA6B)
    val Paper = Color(0xFFFFFCF5)
    val Background = Color(0xFFF2F5F9)
    val Line = Color(0xFFDCE3EC)
    val Selected = Color(0xFFEAF2FF)
    val Muted = Color(0xFF50647B)

    /**
     * Danger and Success are status colours outside the base palette above.
     */
    val Danger = Color(0xFFAB3038)
    val Success = Color(0xFF24644A)
    /**
     * Control corners are rounded at 10 dp, panel corners at 16 dp.
     */
    val Control = RoundedCornerShape(10.dp)
    val Panel = RoundedCornerShape(16.dp)
}
