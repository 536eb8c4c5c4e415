package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.nextTeamSeriesSequence
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Removes the grid's selected event where it lives (team calendar through the cloud, otherwise as
 * [removeCalendarEvent] does; with [occurrenceOnly] only that occurrence of one of the app's own
 * series) and returns it with the next sequence, the form a cancellation mail carries. The removal
 * holds [calendarFetchMutex], so a grid fetch never reads the stores half-way; [deleteAction] runs
 * afterwards on the event's calendar (refresh, sync). The rest of the grid's state is handed on by
 * the callers' callbacks, not read here.
 */
@Suppress("UNUSED_PARAMETER")
internal suspend fun removeGridEvent(
    allOptions: List<AccountCalendarOption>,
    eventStore: CalendarEventStore,
    cloudController: MorgaCloudController,
    teamWorkspace: TeamCalendarWorkspace,
    gridEditing: CalendarGridEditing,
    accounts: List<AccountDraft>,
    mutationQueue: CalendarMutationQueue,
    calendarEventReader: AccountCalendarEventReader,
    desktop: Boolean,
    writableTeamIds: Set<String>,
    teamRead: TeamCalendarReadState,
    gridConflict: String,
    calendarMutationRequestState: MutableIntState,
    scope: CoroutineScope,
    canvasDayPreload: Boolean,
    calendarI18n: MorgaI18n,
    selectedIds: Set<String>,
    preloadWindow: CalendarWindow,
    eventsState: MutableState<List<CalendarEvent>>,
    eventsRevisionState: MutableState<Long>,
    loadErrorState: MutableState<String?>,
    preferences: MailPreferences,
    calendarFetchMutex: Mutex,
    deviceCalendarGateway: DeviceCalendarGateway,
    event: CalendarEvent,
    occurrenceOnly: Boolean,
    deleteAction: AccountCalendarOption.() -> Unit,
): CalendarEvent = calendarFetchMutex.withLock {
    if (event.calendarId.startsWith("team-calendar:")) {
        // Team events: whole events the user may edit, deleted against their current revision.
        check(event.recurrenceId.isNullOrBlank() && canEditTeamEvent(writableTeamIds, teamRead, event)) { gridConflict }
        val revision = requireNotNull(event.etag.toLongOrNull()?.takeIf { it > 0L }) { gridConflict }
        cloudController.writeTeamCalendarEvent(event.calendarId.removePrefix("team-calendar:"), event.resourceId, revision, null)
        teamWorkspace.refresh()
        return@withLock event.copy(sequence = event.nextTeamSeriesSequence())
    }
    val option = allOptions.firstOrNull { it.id == event.calendarId && it.calendar.isWritable } ?: error(gridConflict)
    if (occurrenceOnly && !event.recurrenceId.isNullOrBlank()) {
        // Only the app's own series drop one occurrence here; elsewhere the whole event goes.
        check(option.accountEmail == "@morga.local") { gridConflict }
        eventStore.editLocalGridOccurrence(event, null, true)
    } else {
        removeCalendarEvent(deviceCalendarGateway, accounts, mutationQueue, eventStore, preferences, option, event)
    }
    calendarMutationRequestState.intValue += 1
    option.deleteAction()
    event.copy(sequence = event.sequence + 1)
}
