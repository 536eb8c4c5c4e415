/*
 * Pairs an id and revision with a raw string payload.
 */
package de.teltedex.caldavmail.domain

data class CalendarOriginalConflictSource(
    val id: String,
    val revision: Long,
    val payload: String,
)
