/*
 * Bundles the grid's input: events, undated tasks, the hour range, the day count, colors for today
 * and weekends, and a map of color strings.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.ui.graphics.Color
import de.teltedex.caldavmail.domain.CalendarEvent

data class CalendarCanvasGridInput(
    val events: List<CalendarEvent>,
    val undatedTasks: List<CalendarEvent>,
    val startHour: Int,
    val endHour: Int,
    val dayCount: Int,
    val today: Color,
    val saturday: Color,
    val sunday: Color,
    val calendarColors: Map<String, String>,
)
