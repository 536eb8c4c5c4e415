/*
 * A layout-coordinates callback that stores the row's bounds, in root coordinates, into Compose
 * state. Each call replaces the rectangle stored before it.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

internal class RowBoundsTracker(
    private val rowBoundsDelegate: MutableState<Rect?>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        rowBoundsDelegate.value = coordinates.boundsInRoot()
    }
}
