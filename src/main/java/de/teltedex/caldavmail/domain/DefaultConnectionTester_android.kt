package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalendarEventInfo
import de.teltedex.caldavmail.protocol.CalendarFileCodec
import de.teltedex.caldavmail.protocol.CalendarMailDavService
import de.teltedex.caldavmail.protocol.ConnectionCheck
import de.teltedex.caldavmail.protocol.ConnectionSettings
import de.teltedex.caldavmail.protocol.ImapDraftService
import de.teltedex.caldavmail.protocol.ImapFolderService
import de.teltedex.caldavmail.protocol.MailSnapshot
import de.teltedex.caldavmail.protocol.MailboxInfo
import de.teltedex.caldavmail.protocol.MessageContent
import de.teltedex.caldavmail.protocol.MessageHeader
import de.teltedex.caldavmail.protocol.ReadableMailAddresses
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun defaultConnectionTester(): AccountConnectionTester = JvmAccountConnectionTester()

fun defaultCalendarDiscovery(): AccountCalendarDiscovery = JvmAccountCalendarDiscovery()

fun defaultMailboxReader(): AccountMailboxReader = JvmAccountMailboxReader()

fun defaultMessageContentReader(): AccountMessageContentReader = JvmAccountMessageContentReader()

fun defaultMessageCacheSynchronizer(): AccountMessageCacheSynchronizer = JvmAccountMessageCacheSynchronizer()

fun defaultMessageActionExecutor(): AccountMessageActionExecutor = JvmAccountMessageActionExecutor()

fun defaultMessageSender(): AccountMessageSender = JvmAccountMessageSender()

fun MessageContent.toDomain(): LoadedMessageContent {
    // Cache the bytes on disk for the app's image loader. Best-effort: a failed
    // write costs the preview its images, never the message.
    inlineResources.forEach { resource ->
        runCatching {
            AndroidStorageEnvironment.saveRenderImage(resource.key, resource.mimeType, resource.bytes)
        }
    }
    return LoadedMessageContent(
        text = text,
        convertedFromHtml = isConvertedFromHtml,
        truncated = isTruncated,
        attachments = attachments.map {
            AttachmentSummary(it.partId, it.fileName, it.mimeType, it.size, it.isInline)
        },
        invitation = invitation?.let { invitation ->
            val freezeWallClock = invitation.showAs.name.let(CalendarShowAs::valueOf)
            CalendarInvitationDetails(
                method = invitation.method,
                uid = invitation.uid,
                sequence = invitation.sequence,
                summary = invitation.summary,
                description = invitation.description,
                location = invitation.location,
                organizer = invitation.organizer,
                attendees = invitation.attendees,
                startEpochMillis = invitation.startEpochMillis,
                endEpochMillis = invitation.endEpochMillis,
                timeZoneId = invitation.timeZoneId,
                recurrenceRule = invitation.recurrenceRule,
                recurrenceId = invitation.recurrenceId,
                periodLabel = invitation.periodLabel,
                actionable = invitation.isActionableRequest,
                recurrenceTimeZoneId = CalendarMailDavService.recurrenceTimeZone(invitation),
                showAs = freezeWallClock.takeIf { invitation.isActionableRequest },
                rawCalendar = invitation.rawCalendar,
                allDay = invitation.isAllDay,
            )
        },
        html = html,
        senderAddress = senderAddress,
        recipientAddresses = recipientAddresses,
        headers = headers.let { headers ->
            MailHeaderDetails(
                from = headers.from(),
                to = headers.to(),
                cc = headers.cc(),
                date = headers.date(),
                subject = headers.subject(),
                replyTo = headers.replyTo(),
                messageId = headers.messageId(),
                replyReferences = headers.replyReferences(),
            )
        },
    )
}

/**
 * Each address that ReadableMailAddresses finds in the input becomes one MailRecipient holding its
 * name and address, in the order the parser returns them.
 */
fun parseOutgoingRecipients(value: String): List<MailRecipient> = ReadableMailAddresses
    .parse(value)
    .map { MailRecipient(it.name(), it.address()) }

internal fun CalendarEventInfo.toDomain(calendarId: String, participantEmail: String): CalendarEvent {
    // An override keeps its master's uid and differs from it by its recurrenceId. Blank recurrence
    // fields become null. Status strings that match no InvitationAnswer constant are dropped
    // rather than thrown on.
    return CalendarEvent(
        uid = uid,
        calendarId = calendarId,
        title = title,
        description = description,
        location = location,
        startEpochMillis = startEpochMillis,
        endEpochMillis = endEpochMillis,
        timeZoneId = timeZoneId,
        organizer = organizer,
        attendees = attendees,
        sequence = sequence,
        recurrenceRule = recurrenceRule.takeIf { it.isNotBlank() },
        recurrenceId = recurrenceId.takeIf { it.isNotBlank() },
        reminderMinutes = reminderMinutes,
        attachments = attachments.map { CalendarEventAttachment(
            it.fileName, it.mimeType, it.size, it.base64Data,
        ) },
        resourceId = resourceUrl,
        etag = etag,
        allDay = isAllDay,
        participationStatus = getAttendeeStatus(participantEmail)
            .takeIf { it.isNotBlank() }
            ?.let { runCatching { InvitationAnswer.valueOf(it) }.getOrNull() },
        optionalAttendees = optionalAttendees.toSet(),
        attendeeStatuses = attendeeStatuses
            .mapNotNull { (attendeeEmail, rawStatus) ->
                runCatching { InvitationAnswer.valueOf(rawStatus) }
                    .getOrNull()
                    ?.let { attendeeEmail to it }
            }
            .toMap(),
        attendeeResponseRevisions = attendeeResponseRevisions,
        // The stamp has the form "sequence/stamp"; an unparsable sequence falls
        // back to the event's own.
        cancellation = isCancelled.takeIf { it }?.let {
            val values = cancellationStamp
            // For example, the stamp "4/abc" gives sequence 4 and stamp "abc". A stamp with no
            // slash, such as "x", gives a null from toIntOrNull, so the event's own sequence is
            // used, and the stamp becomes "" because of the substringAfter default.
            CalendarCancellation(
                sequence = values.substringBefore('/').toIntOrNull() ?: sequence,
                stamp = values.substringAfter('/', ""),
                comment = cancellationComment,
            )
        },
        showAs = CalendarShowAs.valueOf(showAs.name),
        teamTimeBuffers = protocolCalendarTimeBuffers(bufferBeforeMinutes, bufferAfterMinutes),
    )
}

fun readReceivedCalendarRequest(text: String): CalendarEvent =
    CalendarFileCodec.readReceivedRequest(text).let { event ->
        event.event().toDomain("", "").copy(
            recurrenceProperties = event.recurrenceProperties(),
        )
    }

/**
 * A leading byte order mark (U+FEFF) is removed before parsing. Every imported event gets an empty
 * calendarId and its codec recurrenceProperties, as in readReceivedCalendarRequest.
 */
fun readMailCalendarFile(text: String): List<CalendarEvent> =
    CalendarFileCodec.readMailImport(text.removePrefix("\uFEFF")).map { event ->
        event.event().toDomain("", "").copy(
            recurrenceProperties = event.recurrenceProperties(),
        )
    }

/**
 * This goes through the same BOM stripping and per-event conversion as readMailCalendarFile, but
 * it calls CalendarFileCodec.read instead of the mail-import reader.
 */
fun readCalendarFile(text: String): List<CalendarEvent> = CalendarFileCodec
    .read(text.removePrefix("\uFEFF"))
    .map { event ->
        event.event().toDomain("", "").copy(
            recurrenceProperties = event.recurrenceProperties(),
        )
    }

/**
 * Each event is first normalized by forCalendarFile and then converted to a protocol payload whose
 * uid comes from calendarBaseUid. The export entry also carries the recurrence properties, the
 * recurrence id (empty for a master) and any cancellation, which becomes a
 * CalendarFileCodec.Cancellation.
 */
fun writeCalendarFile(events: List<CalendarEvent>): String = CalendarFileCodec.write(
    events.map { event -> forCalendarFile(event).let { normalized ->
        CalendarFileCodec.ExportEvent(
            normalized.copy(
                // Only a series master carries its rule; an override drops it.
                recurrenceRule = normalized.recurrenceRule.takeIf {
                    // A null recurrenceId marks a master or a single event. Those keep their rule;
                    // an override with a recurrence id gets a null rule.
                    normalized.recurrenceId == null
                },
            ).toProtocolPayload("", calendarBaseUid(normalized)),
            normalized.recurrenceProperties,
            normalized.recurrenceId.orEmpty(),
            normalized.cancellation?.let {
                CalendarFileCodec.Cancellation(
                    it.sequence,
                    it.stamp,
                    it.comment,
                )
            },
        )
    } },
)

/**
 * Attendee data and attachments are cleared before the master goes to the codec, which computes
 * occurrences from the payload, the master's recurrenceProperties, the exception strings and the
 * from and to bounds. Each occurrence is then rebuilt from the full master, so the returned events
 * keep the attendees that were cleared for the codec call.
 */
fun expandLocalSeries(
    master: CalendarEvent,
    exceptions: List<String>,
    from: Long,
    to: Long,
): List<CalendarEvent> = CalendarFileCodec.occurrences(
    master.copy(
        attendees = emptyList(),
        attachments = emptyList(),
        optionalAttendees = emptySet(),
        attendeeStatuses = emptyMap(),
    ).toProtocolPayload("", master.uid),
    master.recurrenceProperties,
    exceptions,
    from,
    to,
).map { occurrence ->
    // Occurrences keep the master's uid and differ by their recurrence id.
    master.copy(
        startEpochMillis = occurrence.startEpochMillis,
        endEpochMillis = occurrence.endEpochMillis,
        recurrenceId = occurrence.recurrenceId,
        recurrenceProperties = "",
    )
}

/**
 * This copies the outcome of a protocol connection check field by field into the domain state.
 */
internal fun ConnectionCheck.toState(): ConnectionCheckState = ConnectionCheckState(
    success = isSuccess,
    detail = detail,
    statusCode = statusCode,
)

/**
 * The protocol role maps to the domain MailboxRole by constant name. A name the domain enum does
 * not have makes valueOf throw IllegalArgumentException.
 */
private fun de.teltedex.caldavmail.protocol.MailboxRole.toDomainRole(): MailboxRole = MailboxRole.valueOf(name)

fun defaultMailDraftRepository(): AccountMailDraftRepository = JvmMailDraftRepository()

/**
 * The arguments are positional, so their order must follow the ImapDraftService.Draft constructor
 * exactly. Reordering the fields on either side would silently swap values of the same type, for
 * example to and cc.
 */
internal fun MailDraft.toProtocolDraft(): ImapDraftService.Draft = ImapDraftService.Draft(
    id, to, cc, bcc, subject, body,
    remoteMailboxId, remoteUid, encodedMime,
    bodyHtml,
    inReplyTo, references, remoteUidValidity,
    fromAlias,
)

/**
 * The recurrence comparison is delegated to CalendarMailDavService.sameRecurrence, with each
 * recurrence id paired with its own time zone.
 */
fun calendarRecurrenceMatches(a: String, aZone: String, b: String, bZone: String): Boolean =
    CalendarMailDavService.sameRecurrence(a, aZone, b, bZone)

/**
 * This converts a recurrence id, read in the given time zone, to epoch milliseconds through
 * CalendarMailDavService.
 */
fun calendarRecurrenceEpoch(recurrenceId: String, timeZoneId: String): Long =
    CalendarMailDavService.occurrenceEpoch(recurrenceId, timeZoneId)

/**
 * The mailbox's full name serves as its domain id, and displayName is kept separately for showing
 * to the user.
 */
internal fun MailboxInfo.toDomainMailbox(): Mailbox = Mailbox(
    id = fullName,
    displayName = displayName,
    unreadCount = unreadCount,
    role = role.toDomainRole(),
    hierarchyDelimiter = hierarchyDelimiter,
    selectable = isSelectable,
)

/**
 * Mailboxes and message headers are converted element by element; uidValidity and uidNext pass
 * through unchanged.
 */
internal fun MailSnapshot.toDomainSnapshot(): MailboxSnapshot = MailboxSnapshot(
    mailboxes = mailboxes.map(MailboxInfo::toDomainMailbox),
    messages = messages.map(MessageHeader::toDomainSummary),
    uidValidity = uidValidity,
    uidNext = uidNext,
)

/**
 * The message uid becomes the summary id. hasAttachments is computed by a call on the header
 * instead of being read from a stored field.
 */
internal fun MessageHeader.toDomainSummary(): MailMessageSummary = MailMessageSummary(
    id = uid,
    mailboxId = mailboxId,
    senderName = senderName,
    senderAddress = senderAddress,
    subject = subject,
    preview = preview,
    receivedAtEpochMillis = receivedAtEpochMillis,
    displayAtEpochMillis = displayAtEpochMillis,
    isRead = isRead,
    isStarred = isStarred,
    hasAttachments = hasAttachments(),
    recipientAddresses = recipientAddresses,
    attachmentBytes = attachmentBytes,
)

/**
 * Each call returns a new anonymous AccountFolderManager, and each execute call creates a new
 * ImapFolderService.
 */
fun defaultFolderManager(): AccountFolderManager = object : AccountFolderManager {
    override suspend fun execute(account: AccountDraft, request: MailFolderRequest) {
        // Validation and the IMAP call both run on Dispatchers.IO, so a failed validation throws
        // from inside that context before any folder service is created.
        withContext(Dispatchers.IO) {
            validateMailFolderRequest(account, request)
            // The account is turned into protocol settings, and the request's sourceId and
            // targetId are passed unchanged alongside the mapped action.
            ImapFolderService().execute(
                account.toProtocolSettings(),
                when (request.action) {
                    MailFolderAction.CREATE -> ImapFolderService.Action.CREATE
                    // In IMAP a folder move is a rename to a new hierarchical name, so RENAME and
                    // MOVE both map to the same protocol action.
                    MailFolderAction.RENAME, MailFolderAction.MOVE -> ImapFolderService.Action.RENAME
                    // The when is used as a value, so it must be exhaustive. If MailFolderAction
                    // is an enum, adding a constant breaks compilation until it is mapped here.
                    MailFolderAction.DELETE -> ImapFolderService.Action.DELETE
                    MailFolderAction.EMPTY -> ImapFolderService.Action.EMPTY
                },
                request.sourceId,
                request.targetId,
            )
        }
    }
}
