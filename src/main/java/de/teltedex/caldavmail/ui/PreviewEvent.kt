/*
 * Holds one preview event: its day, start text, title, colour and location.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.ui.graphics.Color

private data class PreviewEvent(
    val day: Int,
    val start: String,
    val title: String,
    val color: Color,
    val location: String,
)
