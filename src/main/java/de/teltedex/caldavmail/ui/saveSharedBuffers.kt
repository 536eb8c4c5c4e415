package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarShareTimeBuffers
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarSharing
import de.teltedex.caldavmail.domain.TeamCalendarSummary

/**
 * Saves the buffers every member of a publication sees, against the revision [current] was read
 * at, so a change from another device fails instead of being overwritten. Nothing when unchanged.
 */
internal suspend fun saveSharedBuffers(
    sharedBuffersChanged: Boolean,
    controller: MorgaCloudController,
    calendar: TeamCalendarSummary,
    current: TeamCalendarSharing,
    sharedDraftState: MutableState<CalendarShareTimeBuffers>,
) {
    if (!sharedBuffersChanged) return
    controller.setPublicationSharedBuffers(calendar.id, current.sharedBufferRevision, sharedDraftState.value)
}
