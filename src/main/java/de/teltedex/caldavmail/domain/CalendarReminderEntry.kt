/*
 * One reminder: its deduplication key, the event, and its due time in milliseconds.
 */
package de.teltedex.caldavmail.domain

data class CalendarReminderEntry(
    val key: String,
    val event: CalendarEvent,
    val dueAt: Long,
)
