/*
 * Opens an attachment of a viewed event by passing it to openEventAttachment together with the
 * event's own calendar id.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventAttachment
import de.teltedex.caldavmail.domain.MorgaCloudController

suspend fun openViewedEventAttachment(
    event: CalendarEvent,
    controller: MorgaCloudController,
    attachment: CalendarEventAttachment,
) {
    openEventAttachment(
        controller = controller,
        calendarId = event.calendarId,
        attachment = attachment,
    )
}
