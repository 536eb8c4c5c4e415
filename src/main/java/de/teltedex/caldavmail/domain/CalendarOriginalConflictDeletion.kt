/*
 * Records a deletion by id and revision, with format version defaulting to 2.
 */
package de.teltedex.caldavmail.domain

data class CalendarOriginalConflictDeletion(
    val id: String,
    val revision: Long,
    val formatVersion: Int = 2,
)
