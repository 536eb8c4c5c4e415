/*
 * Defines the three origin values a calendar event can carry.
 */
package de.teltedex.caldavmail.domain

enum class CalendarEventOrigin {
    CALDAV,
    MORGA_LOCAL,
    DEVICE_LOCAL,
}
