/*
 * Holds a current time value alongside today's calendar window.
 */
package de.teltedex.caldavmail.ui

private data class AgendaClock(
    val now: Long,
    val today: CalendarWindow,
)
