/*
 * Pairs a Long source start with a recurrence id string.
 */
package de.teltedex.caldavmail.domain

data class DavCalendarFollowingCut(
    val sourceStart: Long,
    val recurrenceId: String,
)
