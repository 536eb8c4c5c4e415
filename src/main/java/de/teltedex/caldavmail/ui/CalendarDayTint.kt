package de.teltedex.caldavmail.ui

import androidx.compose.ui.graphics.Color

/** A day column's background: today's and the weekend's colours come from the grid input. */
internal fun calendarDayTint(kind: CalendarDayKind, today: Color, saturday: Color, sunday: Color): Color = when (kind) {
    CalendarDayKind.TODAY -> today
    CalendarDayKind.SATURDAY -> saturday
    CalendarDayKind.SUNDAY -> sunday
    CalendarDayKind.NORMAL -> MorgaAppearance.paper
}
