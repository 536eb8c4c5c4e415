package de.teltedex.caldavmail.domain

/**
 * Exception whose message is the code prefixed with device.calendar.kept.
 */
class DavDeviceCalendarKeptChangesUnavailable(
    val code: String
) : IllegalStateException("device.calendar.kept.$code")
