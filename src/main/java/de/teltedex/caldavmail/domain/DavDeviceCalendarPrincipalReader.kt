package de.teltedex.caldavmail.domain

/**
 * Default reader for the CalDAV principal that device calendar activation verifies against.
 */
internal val defaultDavCalendarPrincipalReader:
    suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity =
    ::readDefaultDavCalendarPrincipal
