/*
 * Copies an event into the calendar currently chosen as copy target. Team-prefixed targets are
 * written through the cloud controller, and any other target is persisted through the device
 * gateway and mutation queue. The target is read from state at call time.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.State
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaCloudController

internal suspend fun copyViewedEventToWritableTarget(
    copy: CalendarEvent,
    latestCopyTarget: State<AccountCalendarOption?>,
    readOnlyMessage: String,
    accounts: List<AccountDraft>,
    preferences: MailPreferences,
    mutationQueue: CalendarMutationQueue,
    eventStore: CalendarEventStore,
    deviceCalendarGateway: DeviceCalendarGateway,
    cloudController: MorgaCloudController,
    confirmedDeviceCopies: MutableMap<String, CalendarEvent>,
) {
    val writableTarget = latestCopyTarget.value
    // check throws IllegalStateException with readOnlyMessage when no target is selected.
    check(writableTarget != null) { readOnlyMessage }
    val targetCopy = copy.copy(
        calendarId = writableTarget.id,
        sourceName = writableTarget.calendar.displayName,
    )
    // Team calendars are addressed by their team id behind the "team-calendar:" prefix.
    if (writableTarget.id.startsWith("team-calendar:")) {
        // For example, target "team-calendar:t1" writes to calendar "t1", using the original
        // event's uid as record id and revision 0.
        cloudController.writeTeamCalendarEvent(
            calendarId = writableTarget.id.removePrefix("team-calendar:"),
            recordId = copy.uid,
            revision = 0L,
            event = targetCopy,
        )
    } else {
        persistCalendarEvent(
            deviceCalendarGateway = deviceCalendarGateway,
            accounts = accounts,
            option = writableTarget,
            event = targetCopy,
            preferences = preferences,
            mutationQueue = mutationQueue,
            eventStore = eventStore,
        )
        // Drops the uid's entry from confirmedDeviceCopies once the device-side copy is persisted;
        // the team branch leaves the map untouched.
        confirmedDeviceCopies.remove(copy.uid)
    }
}
