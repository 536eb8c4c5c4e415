/*
 * Loads the team calendars owned by the session's user with the vault key and maps each result
 * into a TeamCalendarSummary of id, name, shared flag and kind.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
internal suspend fun MorgaCloudClient.listOwnedTeamCalendars(session: MorgaCloudSession, vaultKey: String): List<TeamCalendarSummary> =
    AndroidMorgaCloudService.client.getOwnTeamCalendars(session.accessToken, session.userId, vaultKey)
        .map { TeamCalendarSummary(it.calendarId(), it.name(), it.shared(), it.kind()) }
