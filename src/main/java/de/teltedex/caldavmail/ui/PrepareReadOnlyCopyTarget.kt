/*
 * Prepares an event's files for copying, but only after a copy target calendar has been chosen.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.MorgaCloudController

suspend fun prepareReadOnlyCopyTarget(
    source: CalendarEvent,
    latestCopyTarget: AccountCalendarOption?,
    readOnlyMessage: String,
    controller: MorgaCloudController,
): CalendarEvent {
    // When there is no target, this throws IllegalStateException with readOnlyMessage before any
    // file work starts.
    check(latestCopyTarget != null) { readOnlyMessage }
    return prepareCalendarEventFiles(controller, source)
}
