package de.teltedex.caldavmail.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

/**
 * Keeps a zoomed reader's pan inside the content: scaled by [scale] around the viewport's centre,
 * the content overhangs each side by (scale - 1) / 2 of the viewport, so that is how far it may
 * move; at 1x there is nothing to pan.
 */
internal fun clampReadingPan(pan: Offset, scale: Float, viewport: IntSize): Offset {
    val maxX = viewport.width * (scale - 1f) / 2f
    val maxY = viewport.height * (scale - 1f) / 2f
    return Offset(pan.x.coerceIn(-maxX, maxX), pan.y.coerceIn(-maxY, maxY))
}
