/*
 * Bundles a target calendar file source with its text, incoming and old events, and optional
 * expected stored events and version.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarFileSource
import de.teltedex.caldavmail.domain.StoredCalendarEvent

data class CalendarFileReplacement(
    val target: CalendarFileSource,
    val text: String,
    val incoming: List<CalendarEvent>,
    val oldEvents: List<CalendarEvent>,
    val expected: List<StoredCalendarEvent> = emptyList(),
    val version: String = "",
)
