/*
 * Records a proposal of a new time for an invitation: it finds the account behind the calendar
 * option, queues the proposal mutation, then writes the answer locally to the one event or, for
 * series scope, to every loaded occurrence of that series. After reloading stored events it
 * refreshes the open editor draft and schedules sync and reminders. Failures go into
 * eventSaveError, cancellation is rethrown, and savingEvent is reset whatever the outcome.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.CalendarRecurrenceScope
import de.teltedex.caldavmail.domain.InvitationAnswer
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calendarParticipantAddress
import de.teltedex.caldavmail.domain.invitationReplyMailAccount
import de.teltedex.caldavmail.domain.scheduleCalendarEventReminders
import de.teltedex.caldavmail.domain.scheduleCalendarMutationSync
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun proposeNewTimeSave(
    accounts: List<AccountDraft>,
    noInvitationAccountText: String,
    mutationQueue: CalendarMutationQueue,
    option: AccountCalendarOption,
    original: CalendarEvent,
    answer: InvitationAnswer,
    proposedStart: Long,
    proposedEnd: Long,
    comment: String,
    draft: CalendarEventDraft,
    calendarI18n: MorgaI18n,
    cloudController: MorgaCloudController,
    events: MutableState<List<CalendarEvent>>,
    eventStore: CalendarEventStore,
    canvasDayPreload: Boolean,
    selectedIds: Set<String>,
    preloadWindow: CalendarWindow,
    eventsRevision: MutableState<Long>,
    loadError: MutableState<String?>,
    eventDraft: MutableState<CalendarEventDraft?>,
    eventSaveError: MutableState<String?>,
    savingEvent: MutableState<Boolean>
) {
    try {
        requireCalendarMailAccess(cloudController, calendarI18n)
        val account = accounts.firstOrNull { accountKey(it).equals(option.accountEmail, ignoreCase = true) }
            ?: error("Das Kalenderkonto wurde nicht gefunden.")
        val participant = account.calendarParticipantAddress()
        // A blank participant address and a missing reply mail account both fail with the same
        // caller-supplied text.
        if (participant.isBlank()) error(noInvitationAccountText)
        if (account.invitationReplyMailAccount(accounts) == null) error(noInvitationAccountText)
        // The mutation is queued before any local store write, so a failed enqueue leaves the
        // store untouched.
        mutationQueue.enqueueProposal(
            accountKey(account),
            option.calendar,
            option.id,
            original,
            answer,
            proposedStart,
            proposedEnd,
            comment,
            draft.recurrenceScope
        )
        val updated = original.copy(
            participationStatus = answer,
            attendeeStatuses = original.attendeeStatuses + (participant to answer)
        )
        // For SERIES scope only occurrences already in events.value are updated; for any other
        // scope only the single updated copy is.
        val affectedEvents = if (draft.recurrenceScope == CalendarRecurrenceScope.SERIES) {
            events.value.filter { it.sameCalendarSeries(original) }.map {
                it.copy(participationStatus = answer, attendeeStatuses = it.attendeeStatuses + (participant to answer))
            }
        } else {
            listOf(updated)
        }
        affectedEvents.forEach { eventStore.upsert(option.id, option.calendar.displayName, it, false) }
        reloadStoredEvents(eventStore, canvasDayPreload, calendarI18n, selectedIds, preloadWindow, events, eventsRevision, loadError)
        // The draft keeps the affected occurrence whose editor key equals the original's, and
        // falls back to updated when the series filter did not include it.
        eventDraft.value = draft.copy(
            original = affectedEvents.firstOrNull { calendarEventEditorKey(it) == calendarEventEditorKey(original) } ?: updated
        )
        scheduleCalendarMutationSync()
        scheduleCalendarEventReminders()
        eventSaveError.value = null
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown so that an aborted save is not shown as a save error.
        throw cancellation
    } catch (throwable: Throwable) {
        eventSaveError.value = calendarI18n.text(safeUiError(throwable))
    } finally {
        // Runs on success, failure and cancellation alike.
        savingEvent.value = false
    }
}
