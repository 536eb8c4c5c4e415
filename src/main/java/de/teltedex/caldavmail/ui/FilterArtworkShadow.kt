/*
 * Draws the painter eight times, tinted a translucent dark colour and shifted around a small ring
 * that is pushed downward, then draws the element's own content on top, so the artwork gets a soft
 * shadow.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.dp

private val filterShadowOffsets =
    listOf(
        -1f to 0f,
        1f to 0f,
        0f to -1f,
        0f to 1f,
        -0.7f to -0.7f,
        0.7f to -0.7f,
        -0.7f to 0.7f,
        0.7f to 0.7f,
    )

fun Modifier.filterArtworkShadow(painter: Painter): Modifier =
    drawWithCache {
        val offsetX = 1.25.dp.toPx()
        val offsetY = 1.dp.toPx()
        val shadow = ColorFilter.tint(Color(0x55352E28))
        onDrawWithContent {
            filterShadowOffsets.forEach { (x, y) ->
                val translateX = x * offsetX
                // The ring radius is offsetX on both axes, plus a fixed offsetY drop; for example,
                // (-0.7, -0.7) gives x = -0.875dp and y = 1 - 0.875 = 0.125dp.
                val translateY = offsetY + y * offsetX
                drawContext.transform.translate(translateX, translateY)
                try {
                    with(painter) {
                        draw(
                            size = size,
                            alpha = 1f,
                            colorFilter = shadow,
                        )
                    }
                } finally {
                    // Undoing the shift in finally puts the origin back for the next copy and for
                    // the content.
                    drawContext.transform.translate(-translateX, -translateY)
                }
            }
            drawContent()
        }
    }
