package de.teltedex.caldavmail.domain

/** Reads the principal and the collection's rights of a bound CalDAV calendar. */
typealias CalendarSourcePrincipalReader = suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity
