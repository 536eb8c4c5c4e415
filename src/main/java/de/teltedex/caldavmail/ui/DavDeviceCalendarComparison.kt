package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepChoice

/** The reconnect screen compares a device event and the server's through the keep choice. */
typealias DavDeviceCalendarComparison = DavDeviceCalendarKeepChoice
