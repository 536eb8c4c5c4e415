/*
 * An IllegalStateException whose fixed message is device.calendar.version_changed.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarWritePreconditionChanged : IllegalStateException("device.calendar.version_changed")
