package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

/** The plain-function forms of [CalendarEvent.displayStartDate] the invitation preview calls. */
internal fun displayStartDate(event: CalendarEvent): String = event.displayStartDate()

internal fun displayEndDate(event: CalendarEvent): String = event.displayEndDate()
