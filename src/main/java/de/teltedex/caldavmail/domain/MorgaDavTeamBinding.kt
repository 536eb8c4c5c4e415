/*
 * Immutable value of an id's bound and current revisions, epochs, format version and deleted flag.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavTeamBinding(
    val id: String,
    val boundRevision: Long,
    val boundEpoch: Long,
    val revision: Long,
    val keyEpoch: Long,
    val resourceRevision: Long,
    val formatVersion: Int,
    val deleted: Boolean,
)
