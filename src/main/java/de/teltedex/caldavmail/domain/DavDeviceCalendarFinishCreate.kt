/*
 * Binds readDefaultDavCalendarPrincipal by reference as a private suspend function value taking an
 * AccountDraft and CalendarCollection.
 */
package de.teltedex.caldavmail.domain

private val DavDeviceCalendarFinishCreate: suspend (
    AccountDraft,
    CalendarCollection,
) -> CalendarPrincipalIdentity = ::readDefaultDavCalendarPrincipal
