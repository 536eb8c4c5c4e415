/*
 * Applies a team-member edit on a shared calendar. Shared buffer changes are saved first. The
 * member's role and buffers are then written only when something changed. Both paths return a
 * TeamCalendarSharing from the controller, so callers get the same result type whether or not a
 * member write happened.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarShareTimeBuffers
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarMember
import de.teltedex.caldavmail.domain.TeamCalendarRole
import de.teltedex.caldavmail.domain.TeamCalendarSharing
import de.teltedex.caldavmail.domain.TeamCalendarSummary

internal class TeamCalendarSharingUpdate(
    private val member: TeamCalendarMember,
    private val changedBuffers: CalendarShareTimeBuffers?,
    private val controller: MorgaCloudController,
    private val calendar: TeamCalendarSummary,
    private val sharedBuffersChanged: Boolean,
    private val current: TeamCalendarSharing,
    private val sharedDraftState: MutableState<CalendarShareTimeBuffers>,
    private val roleState: MutableState<TeamCalendarRole>,
) {
    suspend operator fun invoke(): TeamCalendarSharing {
        // Runs before the member write, so a failure here aborts the member update.
        saveSharedBuffers(
            sharedBuffersChanged = sharedBuffersChanged,
            controller = controller,
            calendar = calendar,
            current = current,
            sharedDraftState = sharedDraftState,
        )
        // Only write the member when its role or buffers changed; otherwise just reload.
        return if (member.role != roleState.value || changedBuffers != null) {
            // Passes both the old and new role. For example, an unchanged role with non-null
            // changedBuffers still writes, with currentRole equal to nextRole.
            controller.setTeamCalendarMember(
                websiteId = calendar.id,
                targetUserId = member.id,
                currentRole = member.role,
                nextRole = roleState.value,
                changedBuffers = changedBuffers,
            )
        } else {
            controller.teamCalendarSharing(calendar.id)
        }
    }
}
