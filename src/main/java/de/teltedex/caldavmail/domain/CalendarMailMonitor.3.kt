package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

class CalendarMailMonitor(
    private val gateway: CalendarMailGateway,
    private val store: CalendarEventStore,
    private val applyTeamReply: suspend (TeamInvitationTarget, String, CalendarMailSignal) -> Boolean,
) {
    // Applies an incoming calendar mail signal to stored and remote events and reports whether it was fully handled.
    private suspend fun process(
        mailAccount: AccountDraft,
        accounts: List<AccountDraft>,
        signal: CalendarMailSignal,
        canContinue: suspend () -> Boolean,
    ): Boolean {
        if (!canContinue()) return false
        // Invalid signals count as handled, so they are not processed again.
        if (!validCalendarSignal(mailAccount.emailAddress, signal)) return true
        if (signal.method == "REPLY") {
            val target = teamInvitationTarget(signal.uid)
            if (target != null) {
                return applyTeamReply(target, mailAccount.emailAddress, signal)
            }
        }
        if (store.applyToUnstoredLocalOccurrence(mailAccount.emailAddress, signal, true) && signal.method == "CANCEL") {
            scheduleCalendarEventReminders()
        }

        val cached = store.snapshot().records.filter { !it.deleted && calendarSignalMatches(it.event, signal) }
        var cancellationChanged = false
        cached.forEach { record ->
            val updated = applyCalendarSignal(mailAccount.emailAddress, record.event, signal)
            if (updated != record.event) {
                store.applyMailSignal(
                    mailAccount.emailAddress,
                    record.event,
                    signal,
                    record.event.origin != CalendarEventOrigin.CALDAV,
                )
                cancellationChanged = cancellationChanged || updated.cancellation != record.event.cancellation
            }
        }
        if (cancellationChanged) {
            scheduleCalendarEventReminders()
            // Reset so the later pass reschedules only for its own cancellation changes.
            cancellationChanged = false
        }

        val found = mutableListOf<Pair<AccountDraft, CalendarEvent>>()
        var queryFailed = false
        accounts.filter { it.calendarUrl.isNotBlank() || it.calendarCollections.isNotEmpty() }.forEach { account ->
            val calendars = account.calendarCollections.ifEmpty {
                listOf(CalendarCollection(account.calendarUrl, account.emailAddress))
            }
            calendars.forEach { calendar ->
                if (!canContinue()) return false
                try {
                    gateway.find(account, calendar, signal.uid, signal.recurrenceId, signal.timeZoneId).forEach { event ->
                        if (calendarSignalMatches(event, signal)) {
                            found += account to event
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // One failing calendar does not stop the others, but the signal is then
                    // reported as not handled.
                    queryFailed = true
                }
            }
        }

        if (!canContinue()) return false
        if (signal.method == "REPLY") {
            val known = found.map { it.second } + cached.map { it.event }
            // A REPLY is left unhandled until some known copy has reached at least the reply's
            // sequence.
            if (known.none { it.sequence >= signal.sequence }) return false
        }

        (found.map { it.second } + cached.map { it.event }).distinctBy { it.calendarId to it.uid }.forEach { event ->
            val previous = cached.firstOrNull {
                it.sourceId == event.calendarId && it.event.uid == event.uid
            }?.event
            val merged = mergeCalendarEventFromSource(previous, event)
            val updated = applyCalendarSignal(mailAccount.emailAddress, merged, signal)
            if (previous == null) {
                store.upsert(event.calendarId, event.sourceName, updated, event.origin != CalendarEventOrigin.CALDAV)
            } else if (updated != merged) {
                store.applyMailSignal(
                    mailAccount.emailAddress,
                    merged,
                    signal,
                    event.origin != CalendarEventOrigin.CALDAV,
                )
            }
            if (updated.cancellation != merged.cancellation) {
                cancellationChanged = true
            }
        }

        // Stored events belong to the account whose key, followed by a unit separator, prefixes the source id.
        val remote = (found + cached.mapNotNull { record ->
            accounts.firstOrNull { record.sourceId.startsWith(accountKey(it) + "\u001f") }?.let { it to record.event }
        }).filter { (_, event) ->
            event.resourceId.isNotBlank() && if (signal.method == "CANCEL") {
                // A cancel applies to equal or older copies, and only if this mailbox is an
                // attendee.
                signal.sequence >= event.sequence &&
                    event.attendees.any { it.equals(mailAccount.emailAddress, ignoreCase = true) }
            } else {
                // Other methods need an exact sequence match and the sender listed as an attendee.
                signal.sequence == event.sequence &&
                    event.attendees.any { it.equals(signal.sender, ignoreCase = true) }
            }
        }.distinctBy { accountKey(it.first) to it.second.resourceId }
        if (cancellationChanged) {
            scheduleCalendarEventReminders()
        }

        remote.forEach { (account, event) ->
            if (!canContinue()) return false
            gateway.apply(account, event, signal)
        }
        // Handled only if every lookup succeeded and at least one event matched.
        return !queryFailed && (found.isNotEmpty() || cached.isNotEmpty())
    }
}
