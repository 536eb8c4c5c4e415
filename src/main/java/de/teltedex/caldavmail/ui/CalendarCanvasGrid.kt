/*
 * Picks the card style and the event font size for the calendar grid.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarShowAs
import de.teltedex.caldavmail.domain.InvitationAnswer

/**
 * Checks run in order, so a declined event is DECLINED even when shown as free, and FREE wins over
 * tentative.
 */
internal fun calendarGridCardStyle(event: CalendarEvent): CalendarGridCardStyle = when {
    event.participationStatus == InvitationAnswer.DECLINED -> CalendarGridCardStyle.DECLINED
    event.showAs == CalendarShowAs.FREE -> CalendarGridCardStyle.FREE
    event.showAs == CalendarShowAs.TENTATIVE || event.participationStatus == InvitationAnswer.TENTATIVE ->
        CalendarGridCardStyle.TENTATIVE
    else -> CalendarGridCardStyle.BUSY
}

/**
 * For example, a 7-day view gets 10.5f; a zero, negative or over-10 count gets 8f.
 */
internal fun calendarGridEventFontSize(dayCount: Int): Float = when (dayCount) {
    1 -> 16f
    2 -> 15f
    in 3..4 -> 13f
    in 5..7 -> 10.5f
    in 8..10 -> 9f
    else -> 8f
}
