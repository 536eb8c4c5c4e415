package de.teltedex.caldavmail.domain

/**
 * Two addresses are equal only when both device and calendarId match.
 */
data class DeviceCalendarAddress(
    val device: String,
    val calendarId: Long
)
