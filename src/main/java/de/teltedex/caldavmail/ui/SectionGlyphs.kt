package de.teltedex.caldavmail.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** The section glyphs of the switcher, drawn in the caller's colour like the other MorgaSymbols. */
@Composable
internal fun MailGlyph(color: Color) = MorgaSymbol(MorgaIcon.MAIL, color)

@Composable
internal fun CalendarGlyph(color: Color) = MorgaSymbol(MorgaIcon.CALENDAR, color)

@Composable
internal fun TasksGlyph(color: Color) = MorgaSymbol(MorgaIcon.NOTES_TASKS, color)

/** A head and shoulders on the 24×24 grid of MorgaSymbol, which has no contact icon. */
@Composable
internal fun ContactGlyph(color: Color) {
    Canvas(Modifier.size(24.dp)) {
        val unit = size.width / 24f
        val stroke = Stroke(1.7f * unit, cap = StrokeCap.Round)
        drawCircle(color, 4.5f * unit, Offset(12f * unit, 8f * unit), style = stroke)
        drawArc(color, 180f, 180f, false, Offset(4f * unit, 14f * unit), Size(16f * unit, 14f * unit), style = stroke)
    }
}
