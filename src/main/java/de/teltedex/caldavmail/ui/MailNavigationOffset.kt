package de.teltedex.caldavmail.ui

import kotlin.math.abs

/**
 * The message a finished horizontal swipe moves to: +1 (next) for a swipe to the left, -1 for a
 * swipe to the right, null when the swipe was shorter than [threshold] or more vertical than
 * horizontal.
 */
internal fun mailNavigationOffset(horizontalDistance: Float, verticalDistance: Float, threshold: Float): Int? = when {
    abs(horizontalDistance) < threshold || abs(horizontalDistance) <= abs(verticalDistance) -> null
    horizontalDistance < 0f -> 1
    else -> -1
}
