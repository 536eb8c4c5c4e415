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
    // Only the role changes: the buffers are passed as null, and the member's id names the
    // member.
    return controller.setTeamCalendarMember(
        websiteId = calendar.id,
        targetUserId = member.id,
        currentRole = null,
        nextRole = member.role,
        changedBuffers = null
    )
}
