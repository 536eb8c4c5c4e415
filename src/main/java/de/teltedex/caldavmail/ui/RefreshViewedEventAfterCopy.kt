/*
 * After an event copy, schedules mutation sync and reminders, then refreshes whichever view holds
 * the target. Team-calendar targets refresh the team workspace. Other targets reload stored events
 * into the passed Compose states and, when syncCalendarEventToCloud allows it for that target,
 * force a cloud synchronization of the event store.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.scheduleCalendarEventReminders
import de.teltedex.caldavmail.domain.scheduleCalendarMutationSync

internal suspend fun refreshViewedEventAfterCopy(
    copyTarget: AccountCalendarOption,
    canvasDayPreload: Boolean,
    preloadWindow: CalendarWindow,
    preferences: MailPreferences,
    eventStore: CalendarEventStore,
    teamWorkspace: TeamCalendarWorkspace,
    calendarI18n: MorgaI18n,
    selectedIds: Set<String>,
    cloudController: MorgaCloudController,
    eventsState: MutableState<List<CalendarEvent>>,
    eventsRevisionState: MutableState<Long>,
    loadErrorState: MutableState<String?>,
) {
    scheduleCalendarMutationSync()
    scheduleCalendarEventReminders()
    // Team targets skip both the store reload and the forced cloud sync.
    if (copyTarget.id.startsWith("team-calendar:")) teamWorkspace.refresh()
    else {
        // Reloading first means the new copy is in eventsState before the cloud sync starts.
        reloadStoredEvents(
            canvasDayPreload = canvasDayPreload,
            preloadWindow = preloadWindow,
            selectedIds = selectedIds,
            calendarI18n = calendarI18n,
            eventStore = eventStore,
            events = eventsState,
            eventsRevision = eventsRevisionState,
            loadError = loadErrorState,
        )
        if (!copyTarget.id.startsWith("team-calendar:") &&
            syncCalendarEventToCloud(preferences, copyTarget)) {
            cloudController.synchronizeCalendarEvents(eventStore, force = true)
        }
    }
}
