/*
 * Looks up sharing for a team calendar feed by handing only the feed's id to the cloud
 * controller's teamCalendarSharing.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarFeed
import de.teltedex.caldavmail.domain.TeamCalendarSharing

internal suspend fun fetchTeamCalendarSharing(
    team: TeamCalendarFeed,
    cloudController: MorgaCloudController,
): TeamCalendarSharing = cloudController.teamCalendarSharing(team.id)
