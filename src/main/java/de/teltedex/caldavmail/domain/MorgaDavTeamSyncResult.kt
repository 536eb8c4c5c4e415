/*
 * Bundles the published and received counts with the list of conflicts.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavTeamSyncResult(
    val published: Int,
    val received: Int,
    val conflicts: List<MorgaDavTeamConflict>,
)
