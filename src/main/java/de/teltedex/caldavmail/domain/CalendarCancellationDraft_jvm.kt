/*
 * Builds a CANCEL calendar message as an editable mail draft and reads back which stored event it
 * cancels. prepareEditableCalendarCancellation has SmtpMessageSender produce the message, then
 * ImapDraftService embeds the target event's identity into the MIME. calendarCancellationTarget
 * reads that identity back from a draft's MIME.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalendarAttachmentData
import de.teltedex.caldavmail.protocol.CalendarEventPayload
import de.teltedex.caldavmail.protocol.CalendarFileCodec
import de.teltedex.caldavmail.protocol.ConnectionSettings
import de.teltedex.caldavmail.protocol.ImapDraftService
import de.teltedex.caldavmail.protocol.SmtpMessageSender

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns null when ImapDraftService finds no linked target in the MIME. Runs on Dispatchers.IO,
 * off the caller's dispatcher.
 */
suspend fun MailDraft.calendarCancellationTarget(): CalendarCancellationDraftTarget? =
    withContext(Dispatchers.IO) {
        ImapDraftService.calendarCancellationTarget(
            encodedMime,
        )?.let { target ->
            CalendarCancellationDraftTarget(
                calendarId = target.calendarId(),
                uid = target.uid(),
                recurrenceId = target.recurrenceId(),
                resourceId = target.resourceId(),
                revision = target.revision(),
                sequence = target.sequence(),
                startMillis = target.startMillis(),
                endMillis = target.endMillis(),
            )
        }
    }

fun prepareEditableCalendarCancellation(
    settings: ConnectionSettings,
    target: CalendarEvent,
    cancellation: CalendarEvent,
    recipients: List<String>,
    draft: MailDraft,
): MailDraft {
    val recurrenceId = cancellation.recurrenceId.orEmpty()
    // Recipients replace the attendees and attachments are dropped. The recurrence rule and
    // properties are kept only when recurrenceId is blank, so an occurrence cancellation carries
    // neither.
    val cancellationEvent = cancellation.copy(
        attendees = recipients,
        recurrenceRule = cancellation.recurrenceRule.takeIf { recurrenceId.isBlank() },
        attachments = emptyList(),
        recurrenceProperties = cancellation.recurrenceProperties.takeIf { recurrenceId.isBlank() }.orEmpty(),
    )
    // A blank organizer falls back to the account's email address.
    val payload = cancellationEvent.toProtocolPayload(
        defaultOrganizer = settings.emailAddress,
        eventUid = calendarBaseUid(cancellationEvent),
    )
    val exportEvent = CalendarFileCodec.ExportEvent(
        payload,
        cancellationEvent.recurrenceProperties,
        recurrenceId,
        null,
    )
    val plainText = SmtpMessageSender().prepareCalendar(
        settings,
        payload,
        recipients,
        "CANCEL",
        draft.subject,
        "",
        "Absage",
        draft.id,
        true,
        listOf(exportEvent),
    )
    // Identity comes from the stored target, not the cancellation. A null recurrence id is passed
    // as an empty string.
    val encodedMime = ImapDraftService.linkCalendarCancellation(
        plainText,
        ImapDraftService.CancellationTarget(
            target.calendarId,
            target.uid,
            target.recurrenceId.orEmpty(),
            target.resourceId,
            target.etag,
            target.sequence,
            target.startEpochMillis,
            target.endEpochMillis,
        ),
    )
    // Only the MIME is replaced; the draft id and subject stay as they were.
    return draft.copy(encodedMime = encodedMime)
}

/**
 * A null recurrence rule becomes empty, and statuses and showAs travel by enum name. A showAs name
 * with no protocol match makes valueOf throw IllegalArgumentException.
 */
internal fun CalendarEvent.toProtocolPayload(
    defaultOrganizer: String,
    eventUid: String,
): CalendarEventPayload =
    CalendarEventPayload(
        eventUid,
        title,
        description,
        location,
        startEpochMillis,
        endEpochMillis,
        timeZoneId,
        organizer.ifBlank { defaultOrganizer },
        attendees,
        optionalAttendees.toList(),
        attendeeStatuses.mapValues { (_, status) -> status.name },
        sequence,
        recurrenceRule.orEmpty(),
        reminderMinutes,
        attachments.map { attachment ->
            CalendarAttachmentData(
                attachment.fileName,
                attachment.mimeType,
                attachment.size,
                attachment.base64Data,
            )
        },
        resourceId,
        etag,
        allDay,
        de.teltedex.caldavmail.protocol.CalendarShowAs.valueOf(showAs.name),
        teamTimeBuffers?.beforeMinutes,
        teamTimeBuffers?.afterMinutes,
    )

internal fun protocolCalendarTimeBuffers(
    before: Int?,
    after: Int?,
): CalendarEventTimeBuffers? {
    // Each value outside calendarEventBufferMinutes becomes null independently.
    val cleanBuffers = CalendarEventTimeBuffers(
        beforeMinutes = before?.takeIf { it in calendarEventBufferMinutes },
        afterMinutes = after?.takeIf { it in calendarEventBufferMinutes },
    )
    // Returns null when the cleaned buffers equal a default-constructed CalendarEventTimeBuffers.
    return cleanBuffers.takeIf { it != CalendarEventTimeBuffers() }
}
