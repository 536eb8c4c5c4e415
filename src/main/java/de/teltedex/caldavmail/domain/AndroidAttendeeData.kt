/*
 * Holds attendee addresses, an optional subset and answers keyed by string, all empty by default.
 */
package de.teltedex.caldavmail.domain

internal data class AndroidAttendeeData(
    val addresses: List<String> = emptyList(),
    val optional: Set<String> = emptySet(),
    val statuses: Map<String, InvitationAnswer> = emptyMap(),
)
