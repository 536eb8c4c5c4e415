/*
 * Pairs a reply's calendar event with its mail delivery, defaulting the mail part.
 */
package de.teltedex.caldavmail.domain

data class CalendarReplyDelivery(
    val event: CalendarEvent,
    val mail: CalendarMailDelivery = CalendarMailDelivery(),
) {
}
