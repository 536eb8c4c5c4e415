package de.teltedex.caldavmail.ui

import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp

/**
 * Moves the list/reader divider by [deltaDp], starting from the visible (clamped) width so the
 * first key press moves from where the divider is drawn, and keeps the result within the limits.
 */
internal fun resizeListPane(
    minListWidth: Float,
    maxListWidth: Float,
    listWidth: State<Float>,
    resizeListWidth: State<(Float) -> Unit>,
    deltaDp: Dp,
) {
    val start = listWidth.value.coerceIn(minListWidth, maxListWidth)
    resizeListWidth.value((start + deltaDp.value).coerceIn(minListWidth, maxListWidth))
}
