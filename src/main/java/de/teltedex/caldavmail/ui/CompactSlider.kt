/*
 * Wraps a Material 3 slider in a Box of the given height that centres it vertically, and swaps in
 * a thumb sized by touchTargetSize and a track drawn at trackHeight. The slider and its custom
 * thumb share one interaction source, so the thumb can react to the slider's press and drag.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * A Material slider in a fixed-height row with a thick track, for toolbars where the standard
 * slider's height does not fit. [touchTargetSize] is the thumb's size.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompactSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    modifier: Modifier = Modifier,
    steps: Int = 0,
    height: Dp,
    trackHeight: Dp,
    touchTargetSize: Dp,
) {
    // Remembered so the same source outlives recomposition; a fresh one on each pass would lose a
    // press or drag still in progress.
    val interactionSource = remember { MutableInteractionSource() }
    // The caller's modifier sizes this Box, not the slider, and the fixed height is added after
    // it.
    Box(modifier.height(height), contentAlignment = Alignment.Center) {
        // steps counts the stops between the two ends: 0 is continuous, while 3 over 0f..1f allows
        // 0, 0.25, 0.5, 0.75 and 1.
        Slider(
            value = value,
            onValueChange = onValueChange,
            valueRange = valueRange,
            steps = steps,
            interactionSource = interactionSource,
            thumb = {
                SliderDefaults.Thumb(
                    interactionSource = interactionSource,
                    modifier = Modifier.size(touchTargetSize),
                )
            },
            track = { state -> SliderDefaults.Track(sliderState = state, modifier = Modifier.height(trackHeight)) },
        )
    }
}
