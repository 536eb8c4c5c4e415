/*
 * Writes new publication time buffers for an event in a team feed through the cloud controller,
 * then shows them on the viewed event and refreshes the team workspace.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventTimeBuffers
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarFeed
import de.teltedex.caldavmail.domain.updatePublicationTimeBuffers

private suspend fun applyViewedEventPublicationBuffers(
    cloudController: MorgaCloudController,
    feed: TeamCalendarFeed,
    event: CalendarEvent,
    buffers: CalendarEventTimeBuffers,
    viewedEvent: MutableState<CalendarEvent?>,
    teamWorkspace: TeamCalendarWorkspace,
) {
    cloudController.updatePublicationTimeBuffers(feed, event, buffers)
    // This runs only after the cloud write returns, so a failed write leaves the viewed event
    // unchanged.
    viewedEvent.value = event.copy(teamTimeBuffers = buffers)
    teamWorkspace.refresh()
}
