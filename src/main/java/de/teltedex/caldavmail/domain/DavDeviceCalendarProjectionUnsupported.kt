/*
 * Rejection whose message is a fixed prefix followed by its code.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarProjectionUnsupported(
    val code: String,
) : IllegalArgumentException("device.calendar.projection." + code)
