package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CloudSignInRequired
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarAttachmentSync

/**
 * A team calendar keeps an event's files in the cloud, by reference only: they are fetched and
 * opened here, so an event shared as a file or copied elsewhere carries its files' content. Other
 * events pass unchanged.
 */
internal suspend fun prepareCalendarEventFiles(controller: MorgaCloudController, event: CalendarEvent): CalendarEvent {
    val teamId = event.calendarId.removePrefix("team-calendar:").takeIf { it != event.calendarId } ?: return event
    val session = controller.loadFreshSession() ?: throw CloudSignInRequired()
    return TeamCalendarAttachmentSync(controller.service, session, teamId).hydrate(event)
}
