package de.teltedex.caldavmail.domain

/**
 * The buffer lengths (minutes) a share and a single event may carry; the pickers offer exactly
 * these and the constructors of CalendarShareTimeBuffers/CalendarEventTimeBuffers accept no other.
 */
val calendarShareBufferMinutes: List<Int> = listOf(0, 5, 10, 15, 30, 45, 60, 90, 120)

/** An event's own buffer uses the same steps as a share. */
val calendarEventBufferMinutes: List<Int> = calendarShareBufferMinutes
