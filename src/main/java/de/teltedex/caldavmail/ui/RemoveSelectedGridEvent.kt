/*
 * Deletes a grid event and then tidies the editing state. It hands the removal to removeGridEvent
 * and passes most of its parameters through unchanged. A callback built by
 * gridEventRemovalCallback from the scope, store, preload flag, window and event-list state goes
 * to removeGridEvent as its last argument. Selection and history are changed only after that call
 * returns.
 */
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
import de.teltedex.caldavmail.domain.sameStoredOccurrence
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/** Removes the selected event, clears the selection and drops the event's entries from the grid history. */
internal suspend fun removeSelectedGridEvent(selected: CalendarEvent, occurrence: Boolean, gridEditing: CalendarGridEditing, scope: CoroutineScope, eventStore: CalendarEventStore, canvasDayPreload: Boolean, calendarI18n: MorgaI18n, selectedIds: Set<String>, preloadWindow: CalendarWindow, events: MutableState<List<CalendarEvent>>, eventsRevision: MutableState<Long>, loadError: MutableState<String?>, preferences: MailPreferences, cloudController: MorgaCloudController, allOptions: List<AccountCalendarOption>, teamWorkspace: TeamCalendarWorkspace, accounts: List<AccountDraft>, mutationQueue: CalendarMutationQueue, calendarEventReader: AccountCalendarEventReader, desktop: Boolean, writableTeamIds: Set<String>, teamRead: TeamCalendarReadState, gridConflict: String, calendarMutationRequest: MutableIntState, calendarFetchMutex: Mutex, deviceCalendarGateway: DeviceCalendarGateway) {
    // This suspends until removeGridEvent finishes, so the lines below never run ahead of it. The
    // occurrence flag is forwarded as is.
    removeGridEvent(allOptions, eventStore, cloudController, teamWorkspace, gridEditing, accounts, mutationQueue, calendarEventReader, desktop, writableTeamIds, teamRead, gridConflict, calendarMutationRequest, scope, canvasDayPreload, calendarI18n, selectedIds, preloadWindow, events, eventsRevision, loadError, preferences, calendarFetchMutex, deviceCalendarGateway, selected, occurrence, gridEventRemovalCallback(scope, eventStore, canvasDayPreload, calendarI18n, selectedIds, preloadWindow, events, eventsRevision, loadError, preferences, cloudController))
    // Passing null clears the selection.
    gridEditing.select(null)
    // sameStoredOccurrence matches history entries by their original event. Entries for other
    // events are kept.
    gridEditing.history = gridEditing.history.filterNot { sameStoredOccurrence(it.original, selected) }
}
