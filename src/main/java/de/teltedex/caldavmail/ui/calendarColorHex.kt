package de.teltedex.caldavmail.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/** A colour as the preferences keep calendar colours: "#RRGGBB", which [calendarColor] reads back. */
internal fun calendarColorHex(color: Color): String = "#%06X".format(color.toArgb() and 0xFFFFFF)
