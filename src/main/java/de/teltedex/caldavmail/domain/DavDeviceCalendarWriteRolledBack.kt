package de.teltedex.caldavmail.domain

/** Signals that the calendar write was fully rolled back. */
class DavDeviceCalendarWriteRolledBack(cause: Throwable) :
    IllegalStateException("Die Kalenderübernahme wurde vollständig zurückgerollt.", cause)
