package de.teltedex.caldavmail.domain

/**
 * The principal reader the bridge uses unless a caller hands in another (tests, reviews): the
 * CalDAV account's principal and the collection's rights as the server reports them.
 */
internal val defaultPrincipalReader: suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity =
    { draft, collection -> DefaultDavCalendarPrincipalReader(draft, collection) }
