/*
 * Shares a team calendar with an address. It first calls ensurePublication, then, for publication
 * shares, saves the edited shared buffers before making the share call. Compose MutableState
 * holders carry the publication flag, the draft buffers, the role and the sharing snapshot.
 * sharingState must already hold a loaded value.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.CalendarShareTimeBuffers
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarRole
import de.teltedex.caldavmail.domain.TeamCalendarSharing
import de.teltedex.caldavmail.domain.TeamCalendarSummary

internal suspend fun saveAndShare(
    publication: Boolean,
    controller: MorgaCloudController,
    calendar: TeamCalendarSummary,
    address: String,
    replacement: String,
    published: MutableState<Boolean>,
    sharedDraftEdited: MutableState<Boolean>,
    canManageSharing: Boolean,
    createPublication: suspend () -> Unit,
    sharingState: MutableState<TeamCalendarSharing?>,
    sharedDraft: MutableState<CalendarShareTimeBuffers>,
    role: MutableState<TeamCalendarRole>,
    buffers: MutableState<CalendarShareTimeBuffers>
): TeamCalendarSharing {
    // Captured before the publication is ensured: shared buffers are only saved
    // when the publication was missing or its shared draft was edited.
    val publicationUpToDate = published.value && !sharedDraftEdited.value
    ensurePublication(
        canManageSharing = canManageSharing,
        createPublication = createPublication,
        published = published
    )
    // Throws IllegalStateException when no sharing snapshot has been loaded yet.
    val sharing = checkNotNull(sharingState.value)
    // Example: if published is true and the draft is unedited, publicationUpToDate is true and the
    // write is skipped; a draft equal to sharedBuffers is also skipped.
    if (publication && !publicationUpToDate && sharedDraft.value != sharing.sharedBuffers) {
        // The snapshot's revision is sent as the expected one.
        controller.setPublicationSharedBuffers(
            teamCalendarId = calendar.id,
            expectedSharedBufferRevision = sharing.sharedBufferRevision,
            buffers = sharedDraft.value
        )
    }
    val changedUserBuffers = buffers.value
    return controller.shareTeamCalendarByAddress(
        teamCalendarId = calendar.id,
        address = address,
        replacement = replacement,
        role = role.value,
        // Per-user buffers are only sent for non-publication shares and only when
        // they differ from the defaults.
        buffers = changedUserBuffers.takeUnless { publication || it == CalendarShareTimeBuffers() }
    )
}
