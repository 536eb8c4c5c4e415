/*
 * Makes sure the team calendar has a publication, saves any shared buffer edits, then reads the
 * calendar's sharing settings back from the controller. The three steps run strictly in sequence
 * within one suspend call. An exception from an earlier step skips the later ones and reaches the
 * caller.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarShareTimeBuffers
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarSharing
import de.teltedex.caldavmail.domain.TeamCalendarSummary

internal class TeamCalendarPublishAndReload(
    private val controller: MorgaCloudController,
    private val calendar: TeamCalendarSummary,
    private val canManageSharing: Boolean,
    private val createPublication: suspend () -> Unit,
    private val publishedState: MutableState<Boolean>,
    private val sharedBuffersChanged: Boolean,
    private val current: TeamCalendarSharing,
    private val sharedDraftState: MutableState<CalendarShareTimeBuffers>,
) {
    suspend operator fun invoke(): TeamCalendarSharing {
        ensurePublication(
            canManageSharing = canManageSharing,
            createPublication = createPublication,
            published = publishedState,
        )
        saveSharedBuffers(
            sharedBuffersChanged = sharedBuffersChanged,
            controller = controller,
            calendar = calendar,
            current = current,
            sharedDraftState = sharedDraftState,
        )
        // Fetched after both writes, so the result is read after them rather than built from the
        // current value passed in.
        return controller.teamCalendarSharing(calendar.id)
    }
}
