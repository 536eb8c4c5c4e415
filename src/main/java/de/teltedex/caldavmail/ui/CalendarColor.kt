package de.teltedex.caldavmail.ui

import androidx.compose.ui.graphics.Color

private val CalendarDefaultColors = listOf(
    MorgaAppearance.blue,
    Color(0xFF2E8B57),
    Color(0xFFC0622F),
    Color(0xFF8A4FBF),
    Color(0xFF1E8C99),
    Color(0xFFB83E6E),
)

/**
 * A calendar's colour: the user's choice (a "#RRGGBB" value in the preferences) or, without one,
 * a colour picked from the calendar id so the same calendar always looks the same.
 */
internal fun calendarColor(calendarId: String, colors: Map<String, String> = emptyMap()): Color =
    colors[calendarId]?.removePrefix("#")?.toLongOrNull(16)?.let { Color(0xFF000000 or it) }
        ?: CalendarDefaultColors[Math.floorMod(calendarId.hashCode(), CalendarDefaultColors.size)]
