/*
 * Cancels the event selected in the calendar grid and mails the cancellation to the draft's
 * recipients. It first checks that the draft's sender is still the organizer's account, then hands
 * everything to runCalendarCancellation, which both removes the event and sends the mail. Most
 * parameters go through unchanged. Only three are built here: the recipient list parsed from the
 * draft, a callback that clears the grid selection, and a fresh state holding the draft body as
 * the comment.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.defaultMessageSender
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Sends the cancellation the user confirmed for the grid's selected event: the event goes
 * ([runCalendarCancellation]) and [draft] goes to its recipients (comma-separated `to`) with its
 * body as the comment, from [source], the organizer's account the dialog named.
 */
internal suspend fun confirmCalendarCancellation(
    i18n: MorgaI18n,
    allOptions: List<AccountCalendarOption>,
    teamRead: TeamCalendarReadState,
    eventStore: CalendarEventStore,
    cancellations: CalendarCancellationState,
    cloudController: MorgaCloudController,
    teamWorkspace: TeamCalendarWorkspace,
    cancellationScope: CoroutineScope,
    gridEditing: CalendarGridEditing,
    accounts: List<AccountDraft>,
    calendarEventReader: AccountCalendarEventReader,
    mutationQueue: CalendarMutationQueue,
    preferences: MailPreferences,
    desktop: Boolean,
    writableTeamIds: Set<String>,
    gridConflict: String,
    calendarMutationRequest: MutableIntState,
    scope: CoroutineScope,
    canvasDayPreload: Boolean,
    selectedIds: Set<String>,
    preloadWindow: CalendarWindow,
    events: MutableState<List<CalendarEvent>>,
    eventsRevision: MutableState<Long>,
    loadError: MutableState<String?>,
    calendarFetchMutex: Mutex,
    deviceCalendarGateway: DeviceCalendarGateway,
    draft: MailDraft,
    source: AccountDraft,
) {
    // With no selection this returns quietly, with no check and no mail. Otherwise the check below
    // throws IllegalStateException carrying the translated message, so the caller can show that
    // text when the sender is not the organizer's account.
    val selected = gridEditing.selection?.original ?: return
    // The event goes only when the draft's sender is still the organizer's mail account.
    check(selected.gridOrganizerAccount(accounts)?.emailAddress == source.emailAddress) { i18n.text("calendar.no_invitation_account") }
    runCalendarCancellation(
        { gridEditing.select(null) }, selected, accounts, false, gridEditing, defaultMessageSender(),
        draft.to.split(',').map(String::trim).filter(String::isNotEmpty), i18n.text("calendar.no_invitation_account"),
        cancellationScope, cloudController, eventStore, calendarEventReader, mutationQueue, cancellations, i18n,
        preferences, allOptions, teamWorkspace, desktop, writableTeamIds, teamRead, gridConflict, calendarMutationRequest,
        scope, canvasDayPreload, selectedIds, preloadWindow, events, eventsRevision, loadError, calendarFetchMutex,
        deviceCalendarGateway, mutableStateOf(draft.body),
    )
}
