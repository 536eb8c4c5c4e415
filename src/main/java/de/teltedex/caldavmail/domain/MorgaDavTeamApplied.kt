/*
 * Immutable value pairing an id with a revision.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavTeamApplied(val id: String, val revision: Long)
