/*
 * Forwards each invoke, with session and tenant id unchanged, to the held service's
 * listOwnedTeamCalendars.
 */
package de.teltedex.caldavmail.domain

private class ListOwnedTeamCalendarsReference(
    private val receiver: MorgaCloudService,
) {
    suspend operator fun invoke(session: MorgaCloudSession, tenantId: String): List<TeamCalendarSummary> =
        receiver.listOwnedTeamCalendars(session, tenantId)
}
