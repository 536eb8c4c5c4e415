package de.teltedex.caldavmail.ui

import androidx.compose.ui.graphics.Color

/**
 * A calendar's colour: the one the user chose ("#RRGGBB" in MailPreferences.calendarColors), else
 * the app's blue, so an unreadable choice never hides the calendar's events.
 */
internal fun calendarColor(calendarId: String, colors: Map<String, String> = emptyMap()): Color =
    colors[calendarId]?.removePrefix("#")?.takeIf { it.length == 6 }?.toLongOrNull(16)
        ?.let { Color(0xFF000000 or it) } ?: Color(0xFF175BC1)
