/*
 * Plain value holding one CalDAV object's href, ETag and iCalendar text.
 */
package de.teltedex.caldavmail.domain

data class CalDavResource(val href: String, val etag: String, val icalendar: String)
