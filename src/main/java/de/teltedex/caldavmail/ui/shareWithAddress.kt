/*
 * Shares a team calendar with an address after ensurePublication, optionally saving the shared
 * draft buffers first. Unlike saveAndShare, the caller decides whether the shared buffers changed
 * and which per-user buffers to send.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.CalendarShareTimeBuffers
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarRole
import de.teltedex.caldavmail.domain.TeamCalendarSharing
import de.teltedex.caldavmail.domain.TeamCalendarSummary

internal suspend fun shareWithAddress(
    controller: MorgaCloudController,
    calendar: TeamCalendarSummary,
    address: String,
    changedBuffers: CalendarShareTimeBuffers?,
    canManageSharing: Boolean,
    createPublication: suspend () -> Unit,
    published: MutableState<Boolean>,
    sharedBuffersChanged: Boolean,
    current: TeamCalendarSharing,
    role: MutableState<TeamCalendarRole>,
    sharedDraft: MutableState<CalendarShareTimeBuffers>
): TeamCalendarSharing {
    ensurePublication(
        canManageSharing = canManageSharing,
        createPublication = createPublication,
        published = published
    )
    // Nothing here compares the draft with the server's buffers; the caller's flag alone decides
    // whether the draft is written.
    if (sharedBuffersChanged) {
        // The revision comes from the caller's current snapshot, which was read before
        // ensurePublication ran.
        controller.setPublicationSharedBuffers(
            teamCalendarId = calendar.id,
            expectedSharedBufferRevision = current.sharedBufferRevision,
            buffers = sharedDraft.value
        )
    }
    return controller.shareTeamCalendarByAddress(
        teamCalendarId = calendar.id,
        address = address,
        replacement = "",
        role = role.value,
        buffers = changedBuffers
    )
}
