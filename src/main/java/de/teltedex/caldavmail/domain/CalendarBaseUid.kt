/*
 * Recovers an event's base uid: with recurrence id "r1", uid "abc#r1" becomes "abc".
 */
package de.teltedex.caldavmail.domain

fun calendarBaseUid(event: CalendarEvent): String =
    event.recurrenceId?.takeIf { it.isNotBlank() }?.let { event.uid.removeSuffix("#$it") } ?: event.uid

@JvmName("calendarBaseUidOf")
fun CalendarEvent.calendarBaseUid(): String = calendarBaseUid(this)
