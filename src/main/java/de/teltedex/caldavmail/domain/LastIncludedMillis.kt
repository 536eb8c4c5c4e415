package de.teltedex.caldavmail.domain

/**
 * The last instant an event covers: its end is exclusive, so an all-day event ending at midnight
 * still belongs only to the day before. An event without duration covers its start.
 */
fun lastIncludedMillis(event: CalendarEvent): Long = maxOf(event.startEpochMillis, event.endEpochMillis - 1)
