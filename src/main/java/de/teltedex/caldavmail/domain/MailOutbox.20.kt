/*
 * Sends prepared mail drafts through a MailOutbox and turns their stored outbox states into
 * CalendarMailDelivery flags. A shared outbox is built lazily and starts autosave on first access.
 * A calendar reply's draft id is derived from its operation id, so a reply is enqueued once and
 * then resumed: it is looked up, either sent or has its sent copy completed, and is looked up
 * again. During lookup or sending, any exception other than cancellation is wrapped in
 * CalendarReplySubmissionUnknown. The functions with JVM names delegate to the matching
 * extensions.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

const val LOCAL_OUTBOX_ID = "morga-local-outbox"

/**
 * The outbox is built on the first call to defaultMailOutbox, and startAutosave runs once for that
 * single instance.
 */
private val defaultMailOutboxInstance: MailOutbox by lazy {
    MailOutbox(
        platformSecureTextStorage(),
        defaultMailDraftRepository(),
        ::collectSentMailAddresses,
    ).also { outbox ->
        outbox.startAutosave()
    }
}

fun defaultMailOutbox(): MailOutbox = defaultMailOutboxInstance

suspend fun MailOutbox.sendPreparedCalendarMail(
    drafts: List<MailDraft>,
    account: AccountDraft,
    sender: AccountMessageSender,
): CalendarMailDelivery {
    // An empty list returns a default delivery without enqueuing or sending anything.
    if (drafts.isEmpty()) return CalendarMailDelivery()
    enqueuePrepared(drafts)
    // Every draft is enqueued before the first send, and the drafts are then sent one at a time in
    // list order.
    drafts.forEach { draft -> send(draft.id, account, sender) }
    val ids = drafts.map { it.id }.toSet()
    // Only this account's entries with the given ids count. Each flag is set if any draft matches,
    // so one SENT draft and one INVALID draft set both flags.
    val states = list(accountKey(account))
        .filter { it.draft.id in ids }
        .map { it.state }
    return CalendarMailDelivery(
        states.any { it == OutgoingMailState.QUEUED || it == OutgoingMailState.SENDING },
        OutgoingMailState.SENT in states,
        states.any { it == OutgoingMailState.REVIEW || it == OutgoingMailState.DRAFT },
        OutgoingMailState.INVALID in states,
    )
}

/**
 * For example, operation "42" gives the id "calendar-reply:42", and sendPreparedCalendarReply
 * removes this prefix to recover "42".
 */
fun calendarReplyMailId(operationId: String): String = "calendar-reply:$operationId"

suspend fun MailOutbox.calendarReplyDelivery(
    account: AccountDraft,
    operationId: String,
): CalendarMailDelivery? {
    val state = list(accountKey(account))
        .singleOrNull { it.draft.id == calendarReplyMailId(operationId) }
        ?: return null
    return CalendarMailDelivery(
        state.state == OutgoingMailState.QUEUED ||
            state.state == OutgoingMailState.SENDING,
        state.state == OutgoingMailState.SENT,
        state.state == OutgoingMailState.REVIEW ||
            state.state == OutgoingMailState.DRAFT,
        state.state == OutgoingMailState.INVALID,
    )
}

/**
 * Resumes a prepared calendar reply: sends it, or completes its pending sent copy,
 * and reports the resulting delivery state.
 */
internal suspend fun MailOutbox.resumePreparedCalendarReply(
    operationId: String,
    account: AccountDraft,
    sender: AccountMessageSender,
): CalendarMailDelivery {
    // If no reply is stored, a default delivery is returned and nothing is sent.
    val delivery = try {
        calendarReplyDelivery(
            account = account,
            operationId = operationId,
        ) ?: return CalendarMailDelivery()
    } catch (exception: CancellationException) {
        // Cancellation is rethrown unwrapped so that coroutine cancellation still propagates.
        throw exception
    } catch (exception: Exception) {
        throw CalendarReplySubmissionUnknown(exception)
    }

    val draftId = calendarReplyMailId(operationId)
    // If the delivery reports no pending sent copy, the draft is sent. Otherwise send is skipped
    // and only completeSentCopy runs.
    if (!delivery.sentCopyPending) {
        try {
            send(draftId, account, sender)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            throw CalendarReplySubmissionUnknown(exception)
        }
    } else {
        try {
            completeSentCopy(draftId, account)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            // A failed sent copy does not fail the reply.
        }
    }
    // The state is read again so the result reflects the send or copy step. An entry that is gone
    // yields a default delivery.
    return try {
        calendarReplyDelivery(
            account = account,
            operationId = operationId,
        ) ?: CalendarMailDelivery()
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        throw CalendarReplySubmissionUnknown(exception)
    }
}

suspend fun MailOutbox.sendPreparedCalendarReply(
    draft: MailDraft,
    account: AccountDraft,
    sender: AccountMessageSender,
): CalendarMailDelivery {
    // If the draft belongs to a different account, require throws IllegalArgumentException before
    // anything is enqueued.
    require(draft.accountKey == accountKey(account))
    enqueuePreparedCalendarReplyOnce(draft)
    return resumePreparedCalendarReply(
        operationId = draft.id.removePrefix("calendar-reply:"),
        account = account,
        sender = sender,
    )
}

/** Plain-call form used by the draft repository and the outbox. */
@JvmName("validateMailDraftAliasOf")
internal fun validateMailDraftAlias(account: AccountDraft, draft: MailDraft) = account.validateMailDraftAlias(draft)

internal fun AccountDraft.validateMailDraftAlias(draft: MailDraft) {
    if (draft.fromAlias.isNotBlank() &&
        !emailAddress.equals(draft.fromAlias, ignoreCase = true) &&
        mailAliases.none { it.address.equals(draft.fromAlias, ignoreCase = true) }
    ) {
        // The IllegalArgumentException and its message are wrapped in MailDraftRejectedException.
        throw MailDraftRejectedException(
            IllegalArgumentException("Die Absenderadresse ist in diesem Konto nicht als Alias eingerichtet."),
        )
    }
}

/** The plain form the calendar reply code calls; the same lookup as the extension. */
@JvmName("calendarReplyDeliveryIn")
suspend fun calendarReplyDelivery(mailStore: MailOutbox, account: AccountDraft, operationId: String): CalendarMailDelivery? =
    mailStore.calendarReplyDelivery(account, operationId)

/** The plain forms the calendar reply code calls; the same steps as the extensions. */
@JvmName("resumePreparedCalendarReplyIn")
internal suspend fun resumePreparedCalendarReply(
    outbox: MailOutbox,
    operationId: String,
    account: AccountDraft,
    sender: AccountMessageSender,
): CalendarMailDelivery = outbox.resumePreparedCalendarReply(operationId, account, sender)

@JvmName("sendPreparedCalendarReplyIn")
suspend fun sendPreparedCalendarReply(
    outbox: MailOutbox,
    draft: MailDraft,
    account: AccountDraft,
    sender: AccountMessageSender,
): CalendarMailDelivery = outbox.sendPreparedCalendarReply(draft, account, sender)
