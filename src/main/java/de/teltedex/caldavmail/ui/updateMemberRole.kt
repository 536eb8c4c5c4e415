package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarMember
import de.teltedex.caldavmail.domain.TeamCalendarSharing
import de.teltedex.caldavmail.domain.TeamCalendarSummary

internal suspend fun updateMemberRole(
    controller: MorgaCloudController,
    calendar: TeamCalendarSummary,
    member: TeamCalendarMember
): TeamCalendarSharing {
    // Only the role changes: sharedBuffers is passed as null, and the member's id goes in as the
    // fingerprint.
    return controller.setTeamCalendarMember(
        teamCalendarId = calendar.id,
        fingerprint = member.id,
        role = member.role,
        sharedBuffers = null
    )
}
