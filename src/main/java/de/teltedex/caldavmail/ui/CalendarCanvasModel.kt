/*
 * Groups the state a calendar canvas works from: grid input, anchor window, day count, layout,
 * labels, selected and preview events, editing and busy flags.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

data class CalendarCanvasModel(
    val input: CalendarCanvasGridInput,
    val anchor: CalendarWindow,
    val days: Int,
    val layout: CalendarCanvasLayout,
    val labels: CalendarCanvasLabels,
    val selected: CalendarEvent?,
    val preview: CalendarEvent?,
    val editing: Boolean,
    val busy: Boolean,
)
