/*
 * Module-internal value carrying the event to copy, the target calendar option and a multiple
 * flag.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

internal data class CalendarCopyRequest(val source: CalendarEvent, val target: AccountCalendarOption, val multiple: Boolean)
