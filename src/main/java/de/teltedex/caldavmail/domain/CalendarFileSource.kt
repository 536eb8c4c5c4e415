/*
 * Identifies a calendar file source by id and name, with import permission.
 */
package de.teltedex.caldavmail.domain

data class CalendarFileSource(
    val id: String,
    val name: String,
    val canImport: Boolean
)
