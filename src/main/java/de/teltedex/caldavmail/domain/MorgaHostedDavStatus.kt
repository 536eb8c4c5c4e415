/*
 * Publishes the latest hosted DAV conflict status through a process-wide state flow, which stays
 * null until a status is set.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow

val morgaHostedDavStatus = MutableStateFlow<MorgaHostedDavStatus?>(null)

data class MorgaHostedDavStatus(
    val userId: String,
    val identity: Long,
    val contacts: List<MorgaDavContactConflict>,
    val calendars: List<MorgaDavCalendarConflict>,
    val failedCollections: Set<String>,
    val teams: List<MorgaDavTeamConflict> = emptyList(),
) {
    // Only the counts are printed, leaving out the user id, identity and conflict contents.
    override fun toString(): String =
        "MorgaHostedDavStatus(conflicts=${contacts.size + calendars.size + teams.size}, failed=${failedCollections.size})"
}
