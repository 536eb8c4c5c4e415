/*
 * Cancels a selected calendar event and mails a cancellation notice for it. The steps run in a
 * fixed order. First the organizer account is resolved as the sender. Next the event is removed
 * through removeGridEvent, with deleteEventAction supplied as the deletion step. The caller is
 * then notified, stale edit-history entries are pruned and reminders are rescheduled. Only then is
 * the cancellation sent, built from the event that removeGridEvent returned.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMailDelivery
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.forTeamInvitation
import de.teltedex.caldavmail.domain.sameStoredOccurrence
import de.teltedex.caldavmail.domain.scheduleCalendarEventReminders

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

internal suspend fun runCalendarCancellation(
    removed: () -> Unit,
    selected: CalendarEvent,
    accounts: List<AccountDraft>,
    occurrence: Boolean,
    gridEditing: CalendarGridEditing,
    messageSender: AccountMessageSender,
    recipients: List<String>,
    noInvitationAccountText: String,
    cancellationScope: CoroutineScope,
    cloudController: MorgaCloudController,
    eventStore: CalendarEventStore,
    calendarEventReader: AccountCalendarEventReader,
    mutationQueue: CalendarMutationQueue,
    cancellations: CalendarCancellationState,
    calendarI18n: MorgaI18n,
    preferences: MailPreferences,
    allOptions: List<AccountCalendarOption>,
    teamWorkspace: TeamCalendarWorkspace,
    desktop: Boolean,
    writableTeamIds: Set<String>,
    teamRead: TeamCalendarReadState,
    gridConflict: String,
    calendarMutationRequestState: MutableIntState,
    scope: CoroutineScope,
    canvasDayPreload: Boolean,
    selectedIds: Set<String>,
    preloadWindow: CalendarWindow,
    eventsState: MutableState<List<CalendarEvent>>,
    eventsRevisionState: MutableState<Long>,
    loadErrorState: MutableState<String?>,
    calendarFetchMutex: Mutex,
    deviceCalendarGateway: DeviceCalendarGateway,
    commentState: MutableState<String>
): CalendarMailDelivery {
    // This throws IllegalStateException with the given text when no organizer account is found.
    // Because it runs before anything is deleted, a missing sender leaves the event and its
    // history untouched.
    val sender = selected.gridOrganizerAccount(accounts)
        ?: error(noInvitationAccountText)
    // The event returned here, not `selected`, is the basis of the cancellation mail. If removal
    // throws, `removed` is never called and no mail is sent.
    val deleted = removeGridEvent(
        allOptions = allOptions,
        eventStore = eventStore,
        cloudController = cloudController,
        teamWorkspace = teamWorkspace,
        gridEditing = gridEditing,
        accounts = accounts,
        mutationQueue = mutationQueue,
        calendarEventReader = calendarEventReader,
        desktop = desktop,
        writableTeamIds = writableTeamIds,
        teamRead = teamRead,
        gridConflict = gridConflict,
        calendarMutationRequestState = calendarMutationRequestState,
        scope = scope,
        canvasDayPreload = canvasDayPreload,
        calendarI18n = calendarI18n,
        selectedIds = selectedIds,
        preloadWindow = preloadWindow,
        eventsState = eventsState,
        eventsRevisionState = eventsRevisionState,
        loadErrorState = loadErrorState,
        preferences = preferences,
        calendarFetchMutex = calendarFetchMutex,
        deviceCalendarGateway = deviceCalendarGateway,
        event = selected,
        occurrenceOnly = occurrence,
        deleteAction = {
            deleteEventAction(
                cancellationScope = cancellationScope,
                selected = selected,
                cloudController = cloudController,
                eventStore = eventStore,
                accounts = accounts,
                calendarEventReader = calendarEventReader,
                mutationQueue = mutationQueue,
                cancellations = cancellations,
                calendarI18n = calendarI18n,
                preferences = preferences,
            )
        },
    )
    // This runs only after the removal has returned normally.
    removed()
    // Drops every history entry whose original is the same stored occurrence as the cancelled
    // event, so no remaining entry refers to it.
    gridEditing.history = gridEditing.history.filterNot {
        sameStoredOccurrence(it.original, selected)
    }
    scheduleCalendarEventReminders()
    // Team calendar events go out in their invitation form.
    val outgoing = if (selected.calendarId.startsWith("team-calendar:")) {
        deleted.forTeamInvitation()
    } else {
        deleted
    }
    // Attendees are cleared on the copy that is sent, while the original `deleted` value is left
    // unchanged. Addressing comes only from `recipients`. The comment text is read from state at
    // send time.
    return messageSender.sendCalendarCancellation(
        sender,
        outgoing.copy(attendees = emptyList()),
        recipients,
        commentState.value
    )
}
