package de.teltedex.caldavmail.domain

/** Fehler mit stabilem Code, der als Nachricht "device.calendar.<code>" erscheint. */
class DavDeviceCalendarReplyUnavailable(val code: String) :
    IllegalStateException("device.calendar.$code")
