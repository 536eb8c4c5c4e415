package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

/**
 * One bar of the all-day lane. Pages count days from the grid's anchor day, which is page 10000,
 * so bars before the anchor keep positive pages; the end page is exclusive.
 */
data class CalendarAllDayEventLayout(
    val event: CalendarEvent,
    val startPage: Int,
    val endPageExclusive: Int,
    val lane: Int,
)

/**
 * Places every event that uses the all-day lane on the first lane free for its days, earlier and
 * longer bars first, so bars that share a day never share a lane.
 */
internal fun calendarAllDayEventLayouts(
    events: List<CalendarEvent>,
    anchor: CalendarWindow,
): List<CalendarAllDayEventLayout> {
    val laneEnds = mutableListOf<Int>()
    return events.filter(::calendarEventUsesAllDayLane)
        .map { it to calendarEventDayRange(it, anchor) }
        .sortedWith(compareBy({ it.second.first }, { -it.second.last }))
        .map { (event, range) ->
            val start = 10_000 + range.first
            val end = 10_000 + range.last + 1
            val lane = laneEnds.indexOfFirst { it <= start }.takeIf { it >= 0 } ?: laneEnds.size.also { laneEnds += 0 }
            laneEnds[lane] = end
            CalendarAllDayEventLayout(event, start, end, lane)
        }
}
