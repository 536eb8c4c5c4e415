/*
 * Routes calendar principal lookups to readDefaultDavCalendarPrincipal through a replaceable
 * function value.
 */
package de.teltedex.caldavmail.domain

internal val calendarPrincipalLookup: suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity =
    ::readDefaultDavCalendarPrincipal
