/*
 * Draws small Compose visuals: a gold accent along the leading edge of active items, a pencil
 * glyph for edit labels, and a set of line icons. MorgaSymbol and SidebarFilterSymbol first ask
 * MobileSymbolArtwork for platform artwork, which returns true only when it has emitted an Image.
 * When it returns false, they draw vector strokes on a Canvas through drawMorgaSymbol. All icon
 * geometry is written in a 24 by 24 unit space and scaled to the real canvas size. Straight-line
 * shapes are passed to drawPolyline as flat x, y pairs.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * When inactive, the modifier comes back unchanged, so nothing extra is drawn. Otherwise the
 * accent is painted after drawContent, so it sits on top of the content.
 */
internal fun Modifier.activeLeadingEdge(active: Boolean): Modifier =
    if (!active) this else drawWithContent {
        drawContent()

        // The three sizes are clamped so the shape still fits narrow or short bounds. For example,
        // at density 1 on a 40 by 30 px item: stroke = min(3, 10) = 3, radius = min(10, 15, 13.3)
        // = 10, and tail = min(28, 26) = 26.
        val stroke = 3.dp.toPx().coerceAtMost(size.width / 4f)
        val radius = 10.dp.toPx().coerceAtMost(size.height / 2f).coerceAtMost(size.width / 3f)
        val tail = 28.dp.toPx().coerceAtMost(size.width * 0.65f)

        // The outer edge runs from tail along the top, around two rounded corners and down the
        // left side, then back out to tail at the bottom. The inner edge returns inset by stroke,
        // and its cubic curves meet the outer edge at tail. This gives a bracket-shaped band of
        // width stroke that narrows to nothing at its ends.
        val edge = Path().apply {
            moveTo(tail, 0f)
            lineTo(radius, 0f)
            quadraticBezierTo(0f, 0f, 0f, radius)
            lineTo(0f, size.height - radius)
            quadraticBezierTo(0f, size.height, radius, size.height)
            lineTo(tail, size.height)
            cubicTo(
                tail * 0.6f, size.height,
                radius + stroke, size.height - stroke,
                radius, size.height - stroke,
            )
            quadraticBezierTo(stroke, size.height - stroke, stroke, size.height - radius)
            lineTo(stroke, radius)
            quadraticBezierTo(stroke, stroke, radius, stroke)
            cubicTo(
                radius + stroke, stroke,
                tail * 0.6f, 0f,
                tail, 0f,
            )
            close()
        }

        // Mirror the edge horizontally in right-to-left layouts.
        withTransform({
            // The layout direction is read from the enclosing content draw scope rather than from
            // the transform's receiver.
            if (this@drawWithContent.layoutDirection == LayoutDirection.Rtl) {
                // Scaling by -1 about the centre maps every x to width - x, so the accent moves to
                // the right edge and keeps its shape.
                scale(scaleX = -1f, scaleY = 1f, pivot = Offset(size.width / 2f, size.height / 2f))
            }
        }) {
            // The brush is defined in the same transformed space as the path, so the fade mirrors
            // with it. The band stays fully opaque up to 28% of tail, is at 55% alpha at 65%, and
            // is fully transparent at tail itself.
            drawPath(
                edge,
                Brush.horizontalGradient(
                    0.00f to MorgaAppearance.Gold,
                    0.28f to MorgaAppearance.Gold,
                    0.65f to MorgaAppearance.Gold.copy(alpha = 0.55f),
                    1.00f to MorgaAppearance.Gold.copy(alpha = 0f),
                    startX = 0f,
                    endX = tail,
                ),
            )
        }
    }

@Composable
internal fun EditPencil(color: Color = LocalContentColor.current) {
    // Semantics are cleared so accessibility services skip this decorative character.
    Text(
        text = "\u270E",
        modifier = Modifier.clearAndSetSemantics { },
        color = color,
        style = MaterialTheme.typography.titleLarge,
    )
}

@Composable
internal fun EditButtonLabel(label: String) {
    // There is no container here, so the caller's layout arranges these three children. The width
    // Spacer only separates them when that layout is horizontal.
    EditPencil()
    Spacer(Modifier.width(6.dp))
    Text(label)
}

@Composable
internal fun MorgaSymbol(
    icon: MorgaIcon,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // If artwork was emitted, returning here keeps the Canvas from drawing a second icon in the
    // same place. Both paths force a 24dp square.
    if (MobileSymbolArtwork(icon, modifier.size(24.dp))) return
    Canvas(modifier.size(24.dp)) {
        drawMorgaSymbol(icon, color)
    }
}

@Composable
internal fun SidebarFilterSymbol(
    color: Color,
    modifier: Modifier = Modifier,
) {
    // The filter artwork is requested with a shadow. If none is available, the call falls through
    // to the plain MorgaSymbol path.
    if (MobileSymbolArtwork(MorgaIcon.FILTER, modifier.size(24.dp), shadow = true)) return
    MorgaSymbol(MorgaIcon.FILTER, color, modifier)
}

@Composable
internal fun MobileSymbolArtwork(
    icon: MorgaIcon,
    modifier: Modifier,
    shadow: Boolean = false,
): Boolean {
    // Only SETTINGS and FILTER map to artwork. Every other icon returns false without emitting
    // anything, so the caller draws it.
    val asset = when (icon) {
        MorgaIcon.SETTINGS -> MobileActionArtwork.SETTINGS
        MorgaIcon.FILTER -> MobileActionArtwork.FILTER
        else -> return false
    }
    // A null painter means no artwork exists for this asset. False is returned so the caller falls
    // back to drawing.
    val painter = platformMobileActionPainter(asset) ?: return false
    Image(
        painter = painter,
        contentDescription = null,
        modifier = if (shadow) modifier.filterArtworkShadow(painter) else modifier,
    )
    // True tells the caller that this slot is already filled.
    return true
}

/**
 * The stroke width is in icon units and is scaled along with the geometry. On a 72 px canvas the
 * scale is 3, so strokes come out 5.1 px wide.
 */
internal fun DrawScope.drawMorgaSymbol(icon: MorgaIcon, color: Color) {
    val stroke = Stroke(1.7f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // Scaling about the top-left origin maps the 0..24 coordinates onto the canvas. A non-square
    // canvas stretches the icon.
    withTransform({ scale(size.width / 24f, size.height / 24f, Offset.Zero) }) {
        when (icon) {
            MorgaIcon.SETTINGS -> {
                // Each slider line leaves a gap around its knob. The first knob has centre 8 and
                // radius 2.4, so it spans 5.6 to 10.4, and the line segments stop at 5 and restart
                // at 11.
                drawPolyline(color, stroke, 3f, 6f, 5f, 6f)
                drawPolyline(color, stroke, 11f, 6f, 21f, 6f)
                drawCircle(color, 2.4f, Offset(8f, 6f), style = stroke)
                drawPolyline(color, stroke, 3f, 12f, 13f, 12f)
                drawPolyline(color, stroke, 19f, 12f, 21f, 12f)
                drawCircle(color, 2.4f, Offset(16f, 12f), style = stroke)
                drawPolyline(color, stroke, 3f, 18f, 7f, 18f)
                drawPolyline(color, stroke, 13f, 18f, 21f, 18f)
                drawCircle(color, 2.4f, Offset(10f, 18f), style = stroke)
            }
            // The funnel outline is closed by repeating the start point (3, 4) rather than by
            // calling close().
            MorgaIcon.FILTER -> drawPolyline(
                color,
                stroke,
                3f, 4f, 21f, 4f, 14f, 12f, 14f, 20f, 10f, 18f, 10f, 12f, 3f, 4f,
            )
            // The teardrop starts at the tip (12, 22). The middle cubic forms the round top, using
            // control points raised to y = 0.5.
            MorgaIcon.MAP_PIN -> {
                val pin = Path().apply {
                    moveTo(12f, 22f)
                    cubicTo(10f, 19f, 5f, 14.5f, 5f, 9.5f)
                    cubicTo(5f, 0.5f, 19f, 0.5f, 19f, 9.5f)
                    cubicTo(19f, 14.5f, 14f, 19f, 12f, 22f)
                    close()
                }
                drawPath(pin, color, style = stroke)
                drawCircle(color, 2.5f, Offset(12f, 9.5f), style = stroke)
            }
            MorgaIcon.PHONE -> drawPolyline(
                color,
                stroke,
                4f, 3f, 8f, 3f, 10f, 8f, 7f, 10f, 9f, 14f, 13f, 17f, 16f, 14f, 21f, 16f, 21f, 20f,
                19f, 21f, 14f, 21f, 9f, 18f, 5f, 14f, 3f, 9f, 3f, 5f, 4f, 3f,
            )
            MorgaIcon.SELECT -> {
                drawRoundRect(
                    color,
                    topLeft = Offset(4f, 4f),
                    size = Size(16f, 16f),
                    cornerRadius = CornerRadius(2f),
                    style = stroke,
                )
                drawPolyline(color, stroke, 7f, 12f, 11f, 16f, 18f, 8f)
            }
            MorgaIcon.REFRESH -> {
                // Angles run clockwise from the positive x axis, so a 300-degree sweep from 48
                // degrees leaves a 60-degree gap. The arc ends at 348 degrees, about (18.85,
                // 10.54) for centre (12, 12) and radius 7. That point is where the arrowhead's
                // corner (18.8, 10.5) sits.
                drawArc(
                    color,
                    48f,
                    300f,
                    false,
                    topLeft = Offset(5f, 5f),
                    size = Size(14f, 14f),
                    style = stroke,
                )
                drawPolyline(color, stroke, 14.5f, 9.5f, 18.8f, 10.5f, 19.8f, 6.2f)
            }
            MorgaIcon.SEARCH -> {
                drawCircle(color, 6f, Offset(10f, 10f), style = stroke)
                drawPolyline(color, stroke, 15f, 15f, 21f, 21f)
            }
            MorgaIcon.CLOSE -> {
                drawPolyline(color, stroke, 6f, 6f, 18f, 18f)
                drawPolyline(color, stroke, 18f, 6f, 6f, 18f)
            }
            MorgaIcon.ATTACHMENT -> {
                // The paperclip path is deliberately left open, so only its spiral line is
                // stroked.
                val clip = Path().apply {
                    moveTo(9f, 14f)
                    lineTo(15.5f, 7.5f)
                    cubicTo(18f, 5f, 21.5f, 8.5f, 19f, 11f)
                    lineTo(10f, 20f)
                    cubicTo(6f, 24f, 1f, 18.5f, 5f, 14.5f)
                    lineTo(15.5f, 4f)
                    cubicTo(19.5f, 0f, 25f, 5.5f, 21f, 9.5f)
                }
                drawPath(clip, color, style = stroke)
            }
            MorgaIcon.SHARE -> {
                drawPolyline(color, stroke, 8f, 10.5f, 15.5f, 6f)
                drawPolyline(color, stroke, 8f, 13.5f, 15.5f, 18f)
                drawCircle(color, 2.75f, Offset(5.5f, 12f), style = stroke)
                drawCircle(color, 2.75f, Offset(18f, 4.5f), style = stroke)
                drawCircle(color, 2.75f, Offset(18f, 19.5f), style = stroke)
            }
            MorgaIcon.FOLDER -> drawPolyline(
                color,
                stroke,
                3f, 7f, 3f, 20f, 21f, 20f, 21f, 7f, 12f, 7f, 10f, 4f, 3f, 4f, 3f, 7f,
            )
            MorgaIcon.MOVE_TO_FOLDER -> {
                drawPolyline(
                    color,
                    stroke,
                    6f, 9.5f, 6f, 5f, 12f, 5f, 15f, 8f, 22f, 8f, 22f, 21f, 6f, 21f, 6f, 17.5f,
                )
                drawPolyline(color, stroke, 2f, 13.5f, 16f, 13.5f)
                drawPolyline(color, stroke, 12.5f, 10f, 16f, 13.5f, 12.5f, 17f)
            }
            MorgaIcon.COPY_TO_FOLDER -> {
                drawPolyline(color, stroke, 7f, 6f, 7f, 2f, 13f, 2f, 16f, 5f, 22f, 5f, 22f, 16f, 20f, 16f)
                drawPolyline(color, stroke, 2f, 9f, 8f, 9f, 11f, 12f, 17f, 12f, 17f, 22f, 2f, 22f, 2f, 9f)
            }
            MorgaIcon.DELETE -> {
                drawPolyline(color, stroke, 4f, 6f, 20f, 6f)
                drawPolyline(color, stroke, 9f, 3f, 15f, 3f)
                drawPolyline(color, stroke, 6f, 6f, 7f, 21f, 17f, 21f, 18f, 6f)
                drawPolyline(color, stroke, 10f, 10f, 10f, 17f)
                drawPolyline(color, stroke, 14f, 10f, 14f, 17f)
            }
            MorgaIcon.MAIL -> {
                drawRoundRect(color, Offset(3f, 5f), Size(18f, 14f), CornerRadius(2f), style = stroke)
                drawPolyline(color, stroke, 3f, 6f, 12f, 13f, 21f, 6f)
            }
            MorgaIcon.CALENDAR -> {
                drawRoundRect(color, Offset(4f, 5f), Size(16f, 16f), CornerRadius(2f), style = stroke)
                drawPolyline(color, stroke, 4f, 10f, 20f, 10f)
                drawPolyline(color, stroke, 8f, 3f, 8f, 7f)
                drawPolyline(color, stroke, 16f, 3f, 16f, 7f)
                // No style is given, so the three date dots are filled circles of radius 1.
                listOf(8f, 13f, 17f).forEach { x -> drawCircle(color, 1f, Offset(x, 15f)) }
            }
            MorgaIcon.NOTES_TASKS -> {
                drawRoundRect(color, Offset(2.5f, 3f), Size(11.5f, 18f), CornerRadius(2f), style = stroke)
                drawPolyline(color, stroke, 6f, 8f, 10.5f, 8f)
                drawPolyline(color, stroke, 6f, 12f, 10.5f, 12f)
                drawPolyline(color, stroke, 6f, 16f, 10.5f, 16f)
                drawCircle(color, 3.6f, Offset(18.7f, 6f), style = stroke)
                drawPolyline(color, stroke, 18.7f, 4.3f, 18.7f, 6f, 20f, 6.8f)
                drawPolyline(color, stroke, 16.5f, 18.3f, 18.5f, 20.4f, 22.2f, 16f)
            }
        }
    }
}

/**
 * The values are read as x, y pairs and need an even count of at least two. An odd count or an
 * empty list would index past the end.
 */
private fun DrawScope.drawPolyline(color: Color, stroke: Stroke, vararg points: Float) {
    val path = Path().apply {
        moveTo(points[0], points[1])
        // A single pair produces only a moveTo, so nothing visible is drawn. Each further pair
        // adds one straight segment.
        for (index in 2 until points.size step 2) lineTo(points[index], points[index + 1])
    }
    drawPath(path, color, style = stroke)
}
