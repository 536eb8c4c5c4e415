/*
 * Wraps confirmCalendarCancellation so that a caller holding only a mail draft and its source
 * account can start a calendar cancellation. Every store, queue, gateway, lock and UI state holder
 * is fixed at construction. Each call forwards all captured values unchanged, so the mutex and the
 * MutableState holders are the same instances the rest of the screen uses, and any locking or
 * state updates the callee makes are visible there.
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
 * Two coroutine scopes are kept apart. cancellationScope and scope go to separately named
 * parameters of the callee, so swapping them at construction would pass each where the other is
 * expected.
 */
internal class CalendarCancellationAction(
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
    private val calendarMutationRequestDelegate: MutableIntState,
    private val scope: CoroutineScope,
    private val canvasDayPreload: Boolean,
    private val selectedIds: Set<String>,
    private val preloadWindow: CalendarWindow,
    private val eventsDelegate: MutableState<List<CalendarEvent>>,
    private val eventsRevisionDelegate: MutableState<Long>,
    private val loadErrorDelegate: MutableState<String?>,
    private val calendarFetchMutex: Mutex,
    private val deviceCalendarGateway: DeviceCalendarGateway,
) {
    /**
     * The parameter names differ from the callee's. Request is passed as draft and account as
     * source, and the Delegate-suffixed holders and calendarI18n lose their suffix or prefix on
     * the way in.
     */
    suspend operator fun invoke(request: MailDraft, account: AccountDraft) {
        // Arguments are passed by name, so reordering the constructor fields or the callee's
        // parameters cannot silently mix up the many same-typed values, such as the Boolean flags
        // or the Set<String> id sets.
        confirmCalendarCancellation(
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
            calendarMutationRequest = calendarMutationRequestDelegate,
            scope = scope,
            canvasDayPreload = canvasDayPreload,
            selectedIds = selectedIds,
            preloadWindow = preloadWindow,
            events = eventsDelegate,
            eventsRevision = eventsRevisionDelegate,
            loadError = loadErrorDelegate,
            calendarFetchMutex = calendarFetchMutex,
            deviceCalendarGateway = deviceCalendarGateway,
            draft = request,
            source = account,
        )
    }
}
