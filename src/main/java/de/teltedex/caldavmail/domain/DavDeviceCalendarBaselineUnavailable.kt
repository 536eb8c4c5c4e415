/*
 * An illegal-state exception whose message is device.calendar.baseline. followed by the supplied
 * code.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarBaselineUnavailable(val code: String) :
    IllegalStateException("device.calendar.baseline.$code")
