package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

/**
 * Side-by-side columns for one day's timed events: overlapping events form a group, each takes the
 * first column free at its start, and every event of a group shares the group's column count.
 */
internal fun calendarTimedEventLayouts(events: List<CalendarEvent>): List<CalendarTimedEventLayout> {
    val result = mutableListOf<CalendarTimedEventLayout>()
    var group = mutableListOf<Pair<CalendarEvent, Int>>()
    val columnEnds = mutableListOf<Long>()
    var groupEnd = Long.MIN_VALUE
    fun close() {
        result += group.map { (event, column) -> CalendarTimedEventLayout(event, column, columnEnds.size) }
        group = mutableListOf()
        columnEnds.clear()
    }
    events.sortedWith(compareBy({ it.startEpochMillis }, { -it.endEpochMillis })).forEach { event ->
        if (event.startEpochMillis >= groupEnd) close()
        val column = columnEnds.indexOfFirst { it <= event.startEpochMillis }.takeIf { it >= 0 }
            ?: columnEnds.size.also { columnEnds += 0L }
        columnEnds[column] = event.endEpochMillis
        groupEnd = maxOf(groupEnd, event.endEpochMillis)
        group += event to column
    }
    close()
    return result
}
