/*
 * Carries a team resource's URI, revision, status flags, bindings and optional accepted revision.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavTeamResource(
    val uri: String,
    val revision: Long,
    val deleted: Boolean,
    val pending: Boolean,
    val records: List<MorgaDavTeamBinding>,
    val acceptedRevision: Long? = null,
)
