/*
 * Asks the controller to rotate a team calendar's keys by id and returns the resulting sharing
 * state.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarSharing
import de.teltedex.caldavmail.domain.TeamCalendarSummary

internal suspend fun rotateKeys(
    controller: MorgaCloudController,
    calendar: TeamCalendarSummary
): TeamCalendarSharing {
    return controller.rotateTeamCalendarKeys(calendar.id)
}
