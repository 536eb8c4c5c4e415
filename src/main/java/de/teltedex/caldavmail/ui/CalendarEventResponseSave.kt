/*
 * Records the user's answer to a calendar invitation and shows it in the editor at once, with the
 * server side handled through a mutation queue. Events of local origin are changed directly in the
 * event store, and any reply mail is sent afterwards. CalDAV events queue a response, either one
 * call per occurrence for FOLLOWING or one call with a series or instance scope. Every path ends
 * in the single catch/finally, which shows failures as eventSaveError and clears savingEvent.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventOrigin
import de.teltedex.caldavmail.domain.CalendarRecurrenceScope
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calendarParticipantAddress
import de.teltedex.caldavmail.domain.invitationReplyMailAccount
import de.teltedex.caldavmail.domain.localInvitationAccount
import de.teltedex.caldavmail.domain.scheduleCalendarEventReminders
import de.teltedex.caldavmail.domain.scheduleCalendarMutationSync
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun CalendarEventEditorSave.respond() {
    try {
        // Checking mail access first means a missing permission aborts before any state changes.
        if (notifyOrganizer) requireCalendarMailAccess(cloudController, calendarI18n)
        if (original.origin == CalendarEventOrigin.MORGA_LOCAL) {
            val account = original.localInvitationAccount(accounts)
                ?: throw IllegalStateException(noInvitationAccountText)
            // The reply is built before the store update, so if preparing it throws, the stored
            // participation stays unchanged.
            val reply = if (notifyOrganizer) {
                messageSender.prepareCalendarReply(account, original, answer, comment)
            } else {
                null
            }
            val updated = eventStore.updateLocalParticipation(original, account.emailAddress, answer)
            reloadStoredEvents(eventStore, canvasDayPreload, calendarI18n, selectedIds, preloadWindow, events, eventsRevision, loadError)
            eventDraft.value = draft.copy(original = updated)
            // Incrementing the counter gives it a new value that observers of calendar mutations
            // can react to.
            calendarMutationRequest.value += 1
            scheduleCalendarEventReminders()
            eventSaveError.value = null
            loadError.value = null
            // The mail is submitted only after the local state is saved, so a send failure goes
            // through sendCalendarMailAfterSave and does not roll back the answer.
            reply?.let { mail ->
                sendCalendarMailAfterSave(calendarMailError, localCalendarMailFailureText) {
                    messageSender.submitQueued(account, mail)
                    calendarMailNotices.value = calendarMailNotices.value + accountKey(account)
                }
            }
            return
        }

        // The account is chosen by comparing its key to option.accountEmail, ignoring case.
        val account = accounts.firstOrNull {
            accountKey(it).equals(option.accountEmail, ignoreCase = true)
        } ?: throw IllegalStateException(noInvitationAccountText)
        val participant = account.calendarParticipantAddress()
        if (participant.isBlank()) throw IllegalStateException(noInvitationAccountText)
        // Notifying the organizer needs an account that can send the reply mail, so the check runs
        // before anything is queued.
        if (notifyOrganizer && account.invitationReplyMailAccount(accounts) == null) {
            throw IllegalStateException(noInvitationAccountText)
        }

        if (replyOption == CalendarSeriesReplyOption.FOLLOWING) {
            // Every following occurrence must still have the same organizer and list this participant.
            val sameDav = occurrences.isNotEmpty() && occurrences.all {
                it.organizer.equals(original.organizer, ignoreCase = true) &&
                    it.attendees.any { attendee -> attendee.equals(participant, ignoreCase = true) }
            }
            // An empty occurrence list also fails this check.
            if (!sameDav) error(calendarI18n.text("calendar.series_reply_changed"))
            mutationQueue.enqueueSeriesResponses(
                accountKey(account),
                option.calendar,
                option.id,
                occurrences,
                answer,
                comment,
                notifyOrganizer,
            )
            // The draft is cleared here, and the queued per-occurrence replies are shown instead.
            eventDraft.value = null
            calendarMutationRequest.value += 1
            scheduleCalendarMutationSync()
            showSeriesReplies.value = true
            return
        }

        // FOLLOWING has already returned, so every option other than SERIES maps to INSTANCE.
        val scope = if (replyOption == CalendarSeriesReplyOption.SERIES) {
            CalendarRecurrenceScope.SERIES
        } else {
            CalendarRecurrenceScope.INSTANCE
        }
        mutationQueue.enqueueResponse(
            accountKey(account),
            option.calendar,
            option.id,
            original,
            answer,
            comment,
            notifyOrganizer,
            scope,
        )
        // Adding the pair replaces this participant's entry, so {p: NEEDS-ACTION} becomes {p:
        // ACCEPTED}.
        val updated = original.copy(
            participationStatus = answer,
            attendeeStatuses = original.attendeeStatuses + (participant to answer),
        )
        // With SERIES scope, every loaded event in the same series gets the answer; otherwise only
        // the updated copy is stored.
        val affected = if (scope == CalendarRecurrenceScope.SERIES) {
            events.value
                .filter { it.sameCalendarSeries(original) }
                .map { event -> event.copy(participationStatus = answer, attendeeStatuses = event.attendeeStatuses + (participant to answer)) }
        } else {
            listOf(updated)
        }
        affected.forEach { eventStore.upsert(option.id, option.calendar.displayName, it, false) }
        reloadStoredEvents(eventStore, canvasDayPreload, calendarI18n, selectedIds, preloadWindow, events, eventsRevision, loadError)
        finishSave(updated, affected)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        eventSaveError.value = calendarI18n.text(safeUiError(error))
    } finally {
        // This runs after the early returns and failures as well.
        savingEvent.value = false
    }
}

private fun CalendarEventEditorSave.finishSave(
    updated: CalendarEvent,
    affected: List<CalendarEvent>,
) {
    // With SERIES scope, the editor takes the affected event whose key matches the original's key;
    // if none matches, it uses the updated copy.
    val editorEvent = affected.firstOrNull { calendarEventEditorKey(it) == calendarEventEditorKey(original) } ?: updated
    eventDraft.value = draft.copy(original = editorEvent)
    scheduleCalendarMutationSync()
    scheduleCalendarEventReminders()
    eventSaveError.value = null
    loadError.value = null
}
