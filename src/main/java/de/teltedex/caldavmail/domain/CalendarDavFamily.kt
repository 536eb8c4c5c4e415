/*
 * Groups the record ids that share one calendar DAV UID.
 */
package de.teltedex.caldavmail.domain

data class CalendarDavFamily(val uid: String, val recordIds: Set<String>)
