/*
 * Loads the sharing state of a team calendar by passing the summary's id to the controller.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarSharing
import de.teltedex.caldavmail.domain.TeamCalendarSummary

internal suspend fun fetchSharing(
    controller: MorgaCloudController,
    calendar: TeamCalendarSummary
): TeamCalendarSharing = controller.teamCalendarSharing(calendar.id)
