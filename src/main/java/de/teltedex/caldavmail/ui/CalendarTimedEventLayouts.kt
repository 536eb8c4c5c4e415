package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

/**
 * Side-by-side columns for overlapping timed events: each event takes the first column free at
 * its start, and every event of one overlapping group shares that group's column count.
 */
internal fun calendarTimedEventLayouts(events: List<CalendarEvent>): List<CalendarTimedEventLayout> {
    val result = mutableListOf<CalendarTimedEventLayout>()
    var group = mutableListOf<Pair<CalendarEvent, Int>>()
    val columnEnds = mutableListOf<Long>()
    fun closeGroup() {
        group.forEach { (event, column) -> result += CalendarTimedEventLayout(event, column, columnEnds.size) }
        group = mutableListOf()
        columnEnds.clear()
    }
    events.sortedWith(compareBy({ it.startEpochMillis }, { -it.endEpochMillis })).forEach { event ->
        if (columnEnds.isNotEmpty() && columnEnds.all { it <= event.startEpochMillis }) closeGroup()
        val end = maxOf(event.endEpochMillis, event.startEpochMillis + 1)
        val column = columnEnds.indexOfFirst { it <= event.startEpochMillis }.takeIf { it >= 0 }
            ?: columnEnds.size.also { columnEnds += 0L }
        columnEnds[column] = end
        group += event to column
    }
    closeGroup()
    return result
}
