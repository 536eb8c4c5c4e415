/*
 * Holds one publication entry's id with its busy and details strings.
 */
package de.teltedex.caldavmail.domain

data class CalendarPublicationRecord(
    val id: String,
    val busy: String,
    val details: String,
)
