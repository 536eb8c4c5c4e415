/*
 * Sends mail and prepares calendar scheduling mail for an account, running every operation on
 * Dispatchers.IO and converting the AccountDraft to protocol settings on each call. Plain and
 * queued sends go to SmtpMessageSender, and protocol exceptions are rethrown as domain exceptions.
 * Invitation, update and cancellation share calendarMail, which splits recipients into batches and
 * prepares one MIME draft per batch. It then hands the whole list of drafts, together with this
 * sender, to the default outbox.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalendarFileCodec
import de.teltedex.caldavmail.protocol.MailPreparationException
import de.teltedex.caldavmail.protocol.SmtpMessageSender
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class JvmAccountMessageSender : AccountMessageSender {
    override suspend fun submitQueued(
        account: AccountDraft,
        draft: MailDraft
    ): Unit = withContext(Dispatchers.IO) {
        try {
            val protocolSettings = account.toProtocolSettings()
            SmtpMessageSender().submitQueued(protocolSettings, draft.encodedMime)
        } catch (error: MailPreparationException) {
            // Here a MailPreparationException concerns the already encoded MIME of a stored draft,
            // so it becomes PreparedMailUnreadableException rather than the
            // MailDraftRejectedException that send uses.
            throw PreparedMailUnreadableException(error)
        } catch (error: de.teltedex.caldavmail.protocol.MailNotSubmittedException) {
            // The protocol and domain exceptions share a simple name, so both are fully qualified,
            // and the protocol exception is passed to the domain one.
            throw de.teltedex.caldavmail.domain.MailNotSubmittedException(error)
        }
    }

    override suspend fun send(
        account: AccountDraft,
        to: String,
        cc: String,
        bcc: String,
        subject: String,
        body: String
    ): String {
        return withContext(Dispatchers.IO) {
            val diagnostics: DiagnosticService = defaultDiagnosticService()
            val hasCc = cc.isNotBlank()
            val hasBcc = bcc.isNotBlank()
            // Only the presence of cc and bcc is recorded, so the diagnostic text holds no
            // addresses or message content.
            val diagnostic = "hasCc=$hasCc hasBcc=$hasBcc"
            val event: String = "message.send"
            // Start and success are logged with extendedOnly = true, while a failure is logged
            // through error without that flag.
            diagnostics.info("$event.start", diagnostic, extendedOnly = true)
            try {
                // The inner try maps protocol exceptions to domain exceptions. The outer catch
                // then sees those mapped exceptions or any other Throwable, logs it once under the
                // event name and rethrows it unchanged.
                val operationResult: String = try {
                    val protocolSmtpSender = SmtpMessageSender()
                    val protocolSettings = account.toProtocolSettings()
                    val protocolDelivery = protocolSmtpSender.send(protocolSettings, to, cc, bcc, subject, body)
                    // The string result of send is the message field of the protocol delivery.
                    protocolDelivery.message
                } catch (error: MailPreparationException) {
                    throw MailDraftRejectedException(error)
                } catch (error: de.teltedex.caldavmail.protocol.MailNotSubmittedException) {
                    throw de.teltedex.caldavmail.domain.MailNotSubmittedException(error)
                }
                diagnostics.info("$event.success", diagnostic, extendedOnly = true)
                operationResult
            } catch (error: Throwable) {
                diagnostics.error(event, error, diagnostic)
                throw error
            }
        }
    }

    override suspend fun prepareCalendarReply(
        account: AccountDraft,
        event: CalendarEvent,
        answer: InvitationAnswer,
        comment: String
    ): MailDraft {
        return withContext(Dispatchers.IO) {
            // The account is passed twice, once as protocol settings and once as the domain
            // object.
            prepareLocalCalendarReply(account.toProtocolSettings(), account, event, answer, comment)
        }
    }

    override suspend fun prepareInvitationProposal(
        account: AccountDraft,
        invitation: CalendarInvitationDetails,
        occurrence: CalendarEvent,
        start: Long,
        end: Long,
        comment: String
    ): MailDraft {
        return withContext(Dispatchers.IO) {
            prepareInvitationProposalMail(account.toProtocolSettings(), account, invitation, occurrence, start, end, comment)
        }
    }

    override suspend fun sendCalendarInvitation(
        account: AccountDraft,
        event: CalendarEvent
    ): CalendarMailDelivery {
        // An invitation goes to all of the event's attendees with an empty comment, and
        // entireEvent keeps its default of true.
        return calendarMail(account, event, event.attendees, "REQUEST", event.title, "", "Einladung")
    }

    override suspend fun sendCalendarUpdate(
        account: AccountDraft,
        event: CalendarEvent,
        recipients: List<String>
    ): CalendarMailDelivery {
        // An update uses the same REQUEST method as an invitation and differs only in its subject
        // prefix and label.
        return calendarMail(account, event, recipients, "REQUEST", "Aktualisierung: ${event.title}", "", "Aktualisierung")
    }

    override suspend fun sendCalendarCancellation(
        account: AccountDraft,
        event: CalendarEvent,
        recipients: List<String>,
        optionalComment: String,
        entireEvent: Boolean
    ): CalendarMailDelivery {
        // Only a cancellation passes its comment and the entireEvent choice through to
        // calendarMail.
        return calendarMail(account, event, recipients, "CANCEL", "Absage: ${event.title}", optionalComment, "Absage", entireEvent)
    }

    override suspend fun prepareCalendarCancellationDraft(
        account: AccountDraft,
        target: CalendarEvent,
        cancellation: CalendarEvent,
        recipients: List<String>,
        draft: MailDraft
    ): MailDraft {
        return withContext(Dispatchers.IO) {
            prepareEditableCalendarCancellation(account.toProtocolSettings(), target, cancellation, recipients, draft)
        }
    }

    private suspend fun calendarMail(account: AccountDraft, event: CalendarEvent, recipients: List<String>, method: String, subject: String, comment: String, label: String, entireEvent: Boolean = true): CalendarMailDelivery = withContext(Dispatchers.IO) {
        val cancel = method == "CANCEL"
        val sender = SmtpMessageSender()
        // Each batch pairs a list of recipients with the extra event components to export
        // alongside the main event in that batch's mail.
        val batches = event.schedulingMailBatches(recipients, cancel)
        val drafts = batches.map { (batch, components) ->
            val preview = MailDraft(body = comment.ifBlank { event.description }, remoteMailboxId = "@calendar", accountKey = account.accountKey(), to = batch.joinToString(", "), subject = subject)
            // A cancellation only names the attendees of its own batch.
            val eventForMail = if (cancel) event.copy(attendees = batch) else event
            // Each component is exported with its own payload and recurrence properties, and a
            // missing recurrenceId becomes an empty string.
            val mail = sender.prepareCalendar(account.toProtocolSettings(), eventForMail.toProtocolPayload(account.emailAddress, calendarBaseUid(eventForMail)), batch, method, subject, comment, label, preview.id, entireEvent, components.map { CalendarFileCodec.ExportEvent(it.toProtocolPayload(account.emailAddress, calendarBaseUid(it)), it.recurrenceProperties, it.recurrenceId.orEmpty(), null) })
            preview.copy(encodedMime = mail!!)
        }
        // The outbox receives every batch draft at once, and its result is returned as the
        // CalendarMailDelivery.
        defaultMailOutbox().sendPreparedCalendarMail(drafts, account, this@JvmAccountMessageSender)
    }

}
