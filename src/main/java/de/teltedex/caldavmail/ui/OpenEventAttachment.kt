package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEventAttachment
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.openCalendarAttachment

/**
 * Opens an event's attachment with the device's viewer. A CalDAV or local event carries the file
 * inline; a team calendar's file must be fetched through the cloud first, which the team
 * attachment sync (TeamCalendarAttachmentSync, with the cloud's team calendars) does, so such a
 * file is refused here until it has been.
 */
internal suspend fun openEventAttachment(
    controller: MorgaCloudController,
    calendarId: String,
    attachment: CalendarEventAttachment,
) {
    check(attachment.teamFile == null) { "Die Teamdatei aus $calendarId ist noch nicht geladen." }
    openCalendarAttachment(attachment)
}
