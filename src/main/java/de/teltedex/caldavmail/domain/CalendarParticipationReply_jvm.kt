/*
 * Builds and delivers replies to calendar invitations. prepareLocalCalendarReply turns a local
 * event into a mail draft whose MIME comes from InvitationResponseService.
 * deliverQueuedCalDavReply applies a pending mutation. It computes the event with the new
 * participation status, then resumes a reply already queued in the outbox or prepares a new one on
 * the IO dispatcher, wrapped in diagnostics. Any resulting draft goes to the outbox for sending.
 * calendarReplyPreview produces the plain-text body shown in those drafts.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.ConnectionSettings
import de.teltedex.caldavmail.protocol.InvitationResponseService
import de.teltedex.caldavmail.protocol.InvitationResponseStatus
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The draft is created first so that its id can be passed into the MIME preparation.
 * InvitationResponseStatus.valueOf(answer.name) requires every InvitationAnswer name to exist in
 * that enum, otherwise it throws IllegalArgumentException.
 */
internal fun prepareLocalCalendarReply(
    settings: ConnectionSettings,
    account: AccountDraft,
    event: CalendarEvent,
    answer: InvitationAnswer,
    comment: String,
): MailDraft {
    val draft =
        MailDraft(
            accountKey = accountKey(account),
            to = event.organizer,
            subject = event.title,
            body = comment,
            remoteMailboxId = "@calendar",
        )
    // The event is serialized with an empty attendee list, so no attendee from the local copy
    // appears in the calendar data given to the service.
    val calendar = writeCalendarFile(listOf(event.copy(attendees = emptyList())))
    val mime =
        InvitationResponseService().prepareCalendarReply(
            settings,
            calendar,
            InvitationResponseStatus.valueOf(answer.name),
            comment,
            draft.id,
        )
    // copy keeps the draft id, recipient, body and mailbox, and takes only the subject and encoded
    // MIME from the prepared message.
    return draft.copy(subject = mime.subject(), encodedMime = mime.encodedMime())
}

/**
 * Returns the updated event together with the result of sending, if any mail was sent. Throws
 * IllegalArgumentException when the mutation carries no answer.
 */
internal suspend fun deliverQueuedCalDavReply(
    settings: ConnectionSettings,
    account: AccountDraft,
    mutation: PendingCalendarMutation,
    outbox: MailOutbox? = null,
    sender: AccountMessageSender? = null,
): CalendarReplyDelivery {
    val answer = requireNotNull(mutation.answer)
    val event = mutation.event
    // Adding the pair to the map replaces any earlier status recorded for this account's address
    // rather than adding a duplicate.
    val updated =
        event.copy(
            participationStatus = answer,
            attendeeStatuses = event.attendeeStatuses + (account.emailAddress to answer),
        )
    // A time proposal always notifies the organizer, even when notifyOrganizer is false. The
    // outbox, and its default, is resolved only when notifying.
    val notifyOrganizer = mutation.type == CalendarMutationType.PROPOSE_TIME || mutation.notifyOrganizer
    val sendOutbox = if (notifyOrganizer) outbox ?: defaultMailOutbox() else null
    // A reply already queued for this mutation is resumed instead of prepared again.
    if (sendOutbox != null &&
        calendarReplyDelivery(sendOutbox, account, mutation.id) != null
    ) {
        // The resume path skips preparation entirely, so the service is not called a second time
        // for the same mutation.
        return CalendarReplyDelivery(
            updated,
            resumePreparedCalendarReply(sendOutbox, mutation.id, account, sender ?: defaultMessageSender()),
        )
    }
    // Preparation runs on Dispatchers.IO. A start entry is logged before the work and a success
    // entry after it; any failure is logged with the same detail and rethrown unchanged.
    val prepared =
        withContext(Dispatchers.IO) {
            val diagnostics = defaultDiagnosticService()
            val operation = "calendar.reply.prepare"
            val detail = "type=${mutation.type}"
            diagnostics.info("$operation.start", detail, true)
            try {
                val service = InvitationResponseService()
                val status = InvitationResponseStatus.valueOf(answer.name)
                // Only the SERIES scope marks the reply as recurring; any other scope answers the
                // single instance.
                val recurring = mutation.recurrenceScope == CalendarRecurrenceScope.SERIES
                // The same derived id is reused for the MailDraft below, so the prepared MIME and
                // the stored draft share one id.
                val draftId = calendarReplyMailId(mutation.id)
                val reply =
                    when (mutation.type) {
                        // Without notification the status is written directly with the flag false
                        // and the branch yields null, so no mail draft is produced.
                        CalendarMutationType.RESPOND ->
                            if (mutation.notifyOrganizer) {
                                service.prepareCalendarEventReply(
                                    settings,
                                    event.resourceId,
                                    status,
                                    mutation.comment,
                                    event.recurrenceId.orEmpty(),
                                    event.startEpochMillis,
                                    event.endEpochMillis,
                                    recurring,
                                    draftId,
                                )
                            } else {
                                service.respondToCalendarEvent(
                                    settings,
                                    event.resourceId,
                                    status,
                                    mutation.comment,
                                    false,
                                    event.recurrenceId.orEmpty(),
                                    event.startEpochMillis,
                                    event.endEpochMillis,
                                    recurring,
                                )
                                null
                            }
                        // Occurrence replies require a recurrenceId; a null one throws before any
                        // service call.
                        CalendarMutationType.RESPOND_SERIES_OCCURRENCE -> {
                            val occurrence =
                                InvitationResponseService.SeriesOccurrence(
                                    calendarBaseUid(event),
                                    requireNotNull(event.recurrenceId),
                                    event.organizer,
                                    event.sequence,
                                    event.startEpochMillis,
                                    event.endEpochMillis,
                                )
                            if (mutation.notifyOrganizer) {
                                service.prepareSeriesOccurrenceReply(
                                    settings,
                                    event.resourceId,
                                    occurrence,
                                    status,
                                    mutation.comment,
                                    draftId,
                                )
                            } else {
                                service.respondToSeriesOccurrence(
                                    settings,
                                    event.resourceId,
                                    occurrence,
                                    status,
                                    mutation.comment,
                                    false,
                                )
                                null
                            }
                        }
                        // Proposals always yield a prepared message, which matches the forced
                        // notifyOrganizer above.
                        CalendarMutationType.PROPOSE_TIME ->
                            service.prepareCalendarEventProposal(
                                settings,
                                event.resourceId,
                                status,
                                mutation.proposedStartEpochMillis,
                                mutation.proposedEndEpochMillis,
                                mutation.comment,
                                event.recurrenceId.orEmpty(),
                                event.startEpochMillis,
                                event.endEpochMillis,
                                recurring,
                                draftId,
                            )
                        else -> error("Not a calendar reply")
                    }
                diagnostics.info("$operation.success", detail, true)
                reply
            } catch (failure: Throwable) {
                diagnostics.error(operation, failure, detail)
                throw failure
            }
        }
    // draft is null exactly when a silent RESPOND or RESPOND_SERIES_OCCURRENCE produced no
    // message.
    val draft =
        prepared?.let {
            MailDraft(
                id = calendarReplyMailId(mutation.id),
                accountKey = accountKey(account),
                to = event.organizer,
                subject = it.subject(),
                body =
                    calendarReplyPreview(
                        event =
                            if (mutation.type == CalendarMutationType.PROPOSE_TIME) {
                                // The preview shows the proposed times as a timed event, even if
                                // the original was all-day.
                                event.copy(
                                    startEpochMillis = mutation.proposedStartEpochMillis,
                                    endEpochMillis = mutation.proposedEndEpochMillis,
                                    allDay = false,
                                )
                            } else {
                                event
                            },
                        comment = mutation.comment,
                    ),
                remoteMailboxId = "@calendar",
                encodedMime = it.encodedMime(),
            )
        }
    // With no mail to send, the delivery carries only the updated event.
    if (draft == null) return CalendarReplyDelivery(updated)
    // A non-null prepared message implies notifyOrganizer was true, so sendOutbox is non-null here
    // and requireNotNull cannot fail.
    return CalendarReplyDelivery(
        updated,
        sendPreparedCalendarReply(requireNotNull(sendOutbox), draft, account, sender ?: defaultMessageSender()),
    )
}

/**
 * Builds a text of title, period and comment, separated by blank lines.
 */
private fun calendarReplyPreview(
    event: CalendarEvent,
    comment: String,
): String {
    // Any failure to resolve the event's zone id falls back to the system default zone instead of
    // throwing.
    val zone = runCatching { ZoneId.of(event.timeZoneId) }.getOrDefault(ZoneId.systemDefault())
    val start = Instant.ofEpochMilli(event.startEpochMillis).atZone(zone)
    val end = Instant.ofEpochMilli(event.endEpochMillis).atZone(zone)
    val period =
        if (event.allDay) {
            val first = start.toLocalDate()
            // The all-day end is treated as exclusive. An event from midnight of day D to midnight
            // of D+1 gives last = D and shows one date. coerceAtLeast keeps last from falling
            // before first when the end is not after the start day.
            val last = end.toLocalDate().minusDays(1).coerceAtLeast(first)
            if (first == last) first.toString() else "$first – $last"
        } else {
            "${start.toLocalDateTime().toString().replace('T', ' ')} – " +
                "${end.toLocalDateTime().toString().replace('T', ' ')} (${zone.id})"
        }
    // Blank parts, such as an empty comment, are dropped so no stray blank paragraphs appear.
    return listOf(event.title, period, comment)
        .filter(String::isNotBlank)
        .joinToString("\n\n")
}
