/*
 * Connects the domain's calendar-mail gateway to the protocol layer. Every operation first turns
 * the AccountDraft into protocol settings. Lookups map protocol events to domain events tied to
 * the account key and calendar URL, then relabel them with the calendar's display name. Scan,
 * find, apply, remove and standalone lookup run on Dispatchers.IO, while parse only reads the
 * given text.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavEventReader
import de.teltedex.caldavmail.protocol.CalendarEventInfo
import de.teltedex.caldavmail.protocol.CalendarMailDavService
import de.teltedex.caldavmail.protocol.CalendarMailScanner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class JvmCalendarMailGateway : CalendarMailGateway {
    /**
     * Finds standalone events whose summary matches title, on the IO dispatcher.
     */
    override suspend fun standaloneCancellationCandidates(account: AccountDraft, calendar: CalendarCollection, title: String) = withContext(Dispatchers.IO) {
        CalDavEventReader().findStandaloneBySummary(account.toProtocolSettings(), calendar.url, title).map {
            // The selection id joins account key and calendar URL, so each result points back to
            // this calendar, and sourceName is replaced by its display name.
            it.toDomain(calendarSelectionId(account.accountKey(), calendar.url), account.calendarParticipantAddress()).copy(sourceName = calendar.displayName)
        }
    }

    override suspend fun removeConfirmed(account: AccountDraft, event: CalendarEvent, invitation: CalendarInvitationDetails, attendee: String) = removeAssignedCalendarCopy(account.toProtocolSettings(), event, invitation, attendee)
    /**
     * Differs from removeConfirmed only by also passing the invitation's rawCalendar.
     */
    override suspend fun removeRemembered(account: AccountDraft, event: CalendarEvent, invitation: CalendarInvitationDetails, attendee: String) = removeAssignedCalendarCopy(account.toProtocolSettings(), event, invitation, attendee, invitation.rawCalendar)
    override suspend fun cancellationCandidates(account: AccountDraft, calendar: CalendarCollection, from: Long, to: Long): List<CalendarEvent> {
        // Loads events between from and to and only overwrites their sourceName.
        return defaultCalendarEventReader().load(account, calendar, from, to).map { it.copy(sourceName = calendar.displayName) }
    }

    override suspend fun scan(account: AccountDraft, folder: String, cursor: String?): CalendarMailPage = withContext(Dispatchers.IO) {
        // Keeps the page cursor unchanged and reduces each signal to a sender and calendar pair.
        CalendarMailScanner().scan(account.toProtocolSettings(), folder, cursor).let { page ->
            CalendarMailPage(page.cursor(), page.signals().map { it.sender() to it.calendar() })
        }
    }

    override fun parse(sender: String, raw: String?): CalendarMailSignal {
        // A null body becomes empty text, so parsing and property lookups always receive a string.
        val raw = raw.orEmpty()
        val parsed = CalendarMailScanner().parse(raw)
        // DTSTAMP and COMMENT are read straight from the raw text. Attendee statuses whose text is
        // not exactly an InvitationAnswer constant name make valueOf throw, and runCatching drops
        // them. A blank recurrence time zone falls back to the event's timeZoneId.
        return CalendarMailSignal(
            sender,
            raw,
            parsed.method,
            parsed.uid,
            parsed.sequence,
            CalendarMailScanner.property(raw, "DTSTAMP"),
            parsed.organizer,
            parsed.recurrenceId,
            parsed.attendees,
            CalendarEventInfo(parsed).attendeeStatuses.mapNotNull { (address, status) ->
                status.runCatching { InvitationAnswer.valueOf(this) }.getOrNull()?.let { address to it }
            }.toMap(),
            CalendarMailScanner.property(raw, "COMMENT"),
            CalendarMailDavService.recurrenceTimeZone(parsed).ifBlank { parsed.timeZoneId }
        )
    }

    /**
     * With a null or blank recurrenceId, returns every event with the uid. Otherwise it returns
     * zero or one matching occurrence.
     */
    override suspend fun find(account: AccountDraft, calendar: CalendarCollection, uid: String, recurrenceId: String?, recurrenceTimeZone: String?) = withContext(Dispatchers.IO) {
        val reader = CalDavEventReader()
        val settings = account.toProtocolSettings()
        (if (recurrenceId.isNullOrBlank()) reader.findByUid(settings, calendar.url, uid)
        else listOfNotNull(reader.findOccurrence(settings, calendar.url, uid, recurrenceId, recurrenceTimeZone)))
            .map {
                it.toDomain(calendarSelectionId(account.accountKey(), calendar.url), account.calendarParticipantAddress())
                    .copy(sourceName = calendar.displayName)
            }
    }

    override suspend fun apply(account: AccountDraft, event: CalendarEvent, signal: CalendarMailSignal) = withContext(Dispatchers.IO) {
        // Sends the signal's raw text and sender to the event's stored resource.
        CalendarMailDavService().apply(account.toProtocolSettings(), event.resourceId, signal.raw, signal.sender)
    }

    override suspend fun remove(account: AccountDraft, event: CalendarEvent, invitation: CalendarInvitationDetails, attendee: String) = withContext(Dispatchers.IO) {
        // Removal carries the invitation's uid, recurrence, organizer and sequence together with
        // the attendee being removed.
        CalendarMailDavService().remove(
            account.toProtocolSettings(),
            event.resourceId,
            CalendarMailDavService.Removal(
                invitation.uid,
                invitation.recurrenceId,
                invitation.recurrenceTimeZone(),
                invitation.organizer,
                attendee,
                invitation.sequence
            )
        )
    }
}
