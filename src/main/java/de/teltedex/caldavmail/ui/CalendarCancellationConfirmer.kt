/*
 * Holds the calendar, team, cloud, preference and Compose state dependencies from construction, so
 * a caller can confirm a cancellation by passing only the mail draft and the sender account. Its
 * invoke forwards every stored value and those two arguments by name to the top-level
 * confirmCalendarCancellation function in the same package, and suspends until that call returns.
 * Shared state is passed as the same MutableState, MutableIntState and Mutex instances the caller
 * holds: the events list, its revision counter, the load error, the mutation request counter and
 * the fetch mutex. Any writes the function makes to them are therefore seen by the caller's UI.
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
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaCloudController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * The constructor's calendarI18n becomes the function's i18n argument, and every other name
 * matches one to one. Plain values such as desktop, writableTeamIds, selectedIds, gridConflict and
 * preloadWindow are fixed for the instance's lifetime. When they change, a new instance must be
 * built, because only the state holders reflect later updates.
 */
class CalendarCancellationConfirmer(
    private val calendarI18n: MorgaI18n,
    private val allOptions: List<AccountCalendarOption>,
    private val teamRead: TeamCalendarReadState,
    private val eventStore: CalendarEventStore,
    private val cancellations: CalendarCancellationState,
    private val cloudController: MorgaCloudController,
    private val teamWorkspace: TeamCalendarWorkspace,
    private val cancellationScope: CoroutineScope,
    private val gridEditing: CalendarGridEditing,
    private val accounts: List<AccountDraft>,
    private val calendarEventReader: AccountCalendarEventReader,
    private val mutationQueue: CalendarMutationQueue,
    private val preferences: MailPreferences,
    private val desktop: Boolean,
    private val writableTeamIds: Set<String>,
    private val gridConflict: String,
    private val calendarMutationRequest: MutableIntState,
    private val scope: CoroutineScope,
    private val canvasDayPreload: Boolean,
    private val selectedIds: Set<String>,
    private val preloadWindow: CalendarWindow,
    private val events: MutableState<List<CalendarEvent>>,
    private val eventsRevision: MutableState<Long>,
    private val loadError: MutableState<String?>,
    private val calendarFetchMutex: Mutex,
    private val deviceCalendarGateway: DeviceCalendarGateway,
) {
    /** Confirms a calendar cancellation for the given mail draft and sender account. */
    suspend operator fun invoke(
        draft: MailDraft,
        source: AccountDraft,
    ) {
        // Named arguments keep this call independent of parameter order. Nothing is caught here,
        // so any exception from the function reaches the caller unchanged.
        de.teltedex.caldavmail.ui.confirmCalendarCancellation(
            i18n = calendarI18n,
            allOptions = allOptions,
            teamRead = teamRead,
            eventStore = eventStore,
            cancellations = cancellations,
            cloudController = cloudController,
            teamWorkspace = teamWorkspace,
            cancellationScope = cancellationScope,
            gridEditing = gridEditing,
            accounts = accounts,
            calendarEventReader = calendarEventReader,
            mutationQueue = mutationQueue,
            preferences = preferences,
            desktop = desktop,
            writableTeamIds = writableTeamIds,
            gridConflict = gridConflict,
            calendarMutationRequest = calendarMutationRequest,
            scope = scope,
            canvasDayPreload = canvasDayPreload,
            selectedIds = selectedIds,
            preloadWindow = preloadWindow,
            events = events,
            eventsRevision = eventsRevision,
            loadError = loadError,
            calendarFetchMutex = calendarFetchMutex,
            deviceCalendarGateway = deviceCalendarGateway,
            draft = draft,
            source = source,
        )
    }
}
