package de.teltedex.caldavmail.domain

/** Device edits are checked against the principal the default DAV reader reports. */
internal val DavDeviceCalendarPushPrincipalReader: CalendarSourcePrincipalReader = ::readDefaultDavCalendarPrincipal
