/*
 * Deletes a calendar event along one of two paths chosen by its calendar id. Team events are
 * written to the cloud with no event payload at their current revision, and the team workspace is
 * then refreshed. Other events are removed locally, optionally synchronized to the cloud, and
 * reloaded into the shared UI state. Both paths schedule reminder work and clear the draft and
 * save error on success. Any failure other than cancellation becomes the save error, and
 * savingEvent is reset in every outcome.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.scheduleCalendarEventReminders
import de.teltedex.caldavmail.domain.scheduleCalendarMutationSync
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun deleteCalendarEvent(
    event: CalendarEvent,
    option: AccountCalendarOption,
    cloudController: MorgaCloudController,
    eventStore: CalendarEventStore,
    accounts: List<AccountDraft>,
    mutationQueue: CalendarMutationQueue,
    preferences: MailPreferences,
    teamWorkspace: TeamCalendarWorkspace,
    teamRead: TeamCalendarReadState,
    writableTeamIds: Set<String>,
    canvasDayPreload: Boolean,
    calendarI18n: MorgaI18n,
    selectedIds: Set<String>,
    preloadWindow: CalendarWindow,
    deviceCalendarGateway: DeviceCalendarGateway,
    events: MutableState<List<CalendarEvent>>,
    eventsRevision: MutableState<Long>,
    loadError: MutableState<String?>,
    eventDraft: MutableState<CalendarEventDraft?>,
    eventSaveError: MutableState<String?>,
    savingEvent: MutableState<Boolean>
) {
    try {
        // The prefix selects the team path and is stripped before the cloud call, so
        // "team-calendar:abc" is written as calendar "abc".
        if (event.calendarId.startsWith("team-calendar:")) {
            // Team events: only single (non-recurring) events the user may edit, with a known revision
            val canWrite = event.recurrenceId.isNullOrBlank() &&
                canEditTeamEvent(writableTeamIds, teamRead, event)
            // A failed check or requireNotNull throws, and the catch below turns it into
            // eventSaveError.
            check(canWrite)
            // The etag must parse as a positive Long: "7" passes, while "abc" or "0" fails.
            val revision = requireNotNull(event.etag.toLongOrNull())
            check(revision > 0)
            cloudController.writeTeamCalendarEvent(
                calendarId = event.calendarId.removePrefix("team-calendar:"),
                recordId = event.resourceId,
                revision = revision,
                event = null
            )
            scheduleCalendarEventReminders()
            // This path refreshes the team workspace instead of reloading stored events, and it
            // leaves loadError as it was.
            teamWorkspace.refresh()
            eventDraft.value = null
            eventSaveError.value = null
        } else {
            removeCalendarEvent(
                accounts = accounts,
                mutationQueue = mutationQueue,
                eventStore = eventStore,
                preferences = preferences,
                option = option,
                event = event,
                deviceCalendarGateway = deviceCalendarGateway
            )
            // The cloud push happens only when preferences and the option allow it, and it runs
            // before the reload.
            if (syncCalendarEventToCloud(preferences, option)) {
                cloudController.synchronizeCalendarEvents(eventStore)
            }
            // The reload runs after removal and sync, so events and eventsRevision show the
            // post-delete state.
            reloadStoredEvents(
                eventStore = eventStore,
                canvasDayPreload = canvasDayPreload,
                calendarI18n = calendarI18n,
                selectedIds = selectedIds,
                preloadWindow = preloadWindow,
                events = events,
                eventsRevision = eventsRevision,
                loadError = loadError
            )
            scheduleCalendarMutationSync()
            scheduleCalendarEventReminders()
            eventDraft.value = null
            eventSaveError.value = null
            loadError.value = null
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of the cancellation being shown
        // as a save error; this catch must come before the Throwable catch.
        throw error
    } catch (error: Throwable) {
        eventSaveError.value = safeUiError(error)
    } finally {
        // This runs on success, on failure and on cancellation, so the saving indicator is always
        // cleared.
        savingEvent.value = false
    }
}
