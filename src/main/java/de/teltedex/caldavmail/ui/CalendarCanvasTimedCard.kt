/*
 * Pairs a timed event's layout with its start and duration values.
 */
package de.teltedex.caldavmail.ui

data class CalendarCanvasTimedCard(val layout: CalendarTimedEventLayout, val start: Int, val duration: Int)
