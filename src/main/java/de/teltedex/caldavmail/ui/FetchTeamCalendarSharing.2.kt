/*
 * Asks the controller for a team calendar feed's sharing settings, passing along only the feed's
 * id.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarFeed
import de.teltedex.caldavmail.domain.TeamCalendarSharing

private suspend fun fetchTeamCalendarSharing(
    controller: MorgaCloudController,
    calendar: TeamCalendarFeed,
): TeamCalendarSharing = controller.teamCalendarSharing(calendar.id)
