/*
 * Chooses the icon for an app section in the mobile switcher and draws it in the given color.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import de.teltedex.caldavmail.domain.AppSection

@Composable
internal fun MobileAppSwitcherGlyph(
    target: AppSection,
    color: Color,
) {
    // Mail, calendar and contacts have their own glyphs, and any other section shows the tasks
    // glyph.
    when (target) {
        AppSection.MAIL -> MailGlyph(color)
        AppSection.CALENDAR -> CalendarGlyph(color)
        AppSection.CONTACTS -> ContactGlyph(color)
        else -> TasksGlyph(color)
    }
}
