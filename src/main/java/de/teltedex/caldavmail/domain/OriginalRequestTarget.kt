package de.teltedex.caldavmail.domain

/**
 * Private to this file. stored is null when no stored event goes with the component.
 */
private data class OriginalRequestTarget(
    val component: CalendarOriginalComponent,
    val event: CalendarEvent,
    val stored: StoredCalendarEvent?,
)
