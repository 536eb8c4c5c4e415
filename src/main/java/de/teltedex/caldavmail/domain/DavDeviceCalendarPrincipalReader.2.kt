/*
 * Binds the default DAV principal reader function to a private file-level reader value.
 */
package de.teltedex.caldavmail.domain

private val davDeviceCalendarPrincipalReader: CalendarSourcePrincipalReader = ::readDefaultDavCalendarPrincipal
