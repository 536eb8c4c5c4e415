/*
 * Fetches the sharing settings for one fixed team calendar from the controller, making a fresh
 * call on each invocation with no caching here.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarSharing
import de.teltedex.caldavmail.domain.TeamCalendarSummary

internal class TeamCalendarSharingLoader(
    private val controller: MorgaCloudController,
    private val calendar: TeamCalendarSummary,
) {
    suspend operator fun invoke(): TeamCalendarSharing =
        controller.teamCalendarSharing(calendar.id)
}
