/*
 * Sends mail and calendar messages for an account. Implementations must supply send and
 * submitQueued. The default invitation, update and cancellation methods build a plain mail and
 * route it through send. The calendar draft methods throw unless an implementation overrides them.
 */
package de.teltedex.caldavmail.domain

interface AccountMessageSender {
    suspend fun send(
        account: AccountDraft,
        to: String,
        cc: String,
        bcc: String,
        subject: String,
        body: String,
    ): String

    suspend fun sendCalendarInvitation(
        account: AccountDraft,
        event: CalendarEvent,
    ): CalendarMailDelivery = run {
        // Attendees are joined with a comma and a space, so a list of A and B gives "A, B". cc and
        // bcc stay empty. The returned string of send is dropped, and a default
        // CalendarMailDelivery is returned.
        send(
            account = account,
            to = event.attendees.joinToString(", "),
            cc = "",
            bcc = "",
            subject = event.title,
            body = event.description,
        )
        CalendarMailDelivery()
    }

    suspend fun prepareCalendarReply(
        account: AccountDraft,
        event: CalendarEvent,
        answer: InvitationAnswer,
        comment: String,
    ): MailDraft {
        // Replies to invitations have no fallback, so this always throws IllegalStateException.
        throw IllegalStateException("Kalenderantworten werden von diesem Adapter nicht unterstützt.")
    }

    suspend fun prepareInvitationProposal(
        account: AccountDraft,
        invitation: CalendarInvitationDetails,
        occurrence: CalendarEvent,
        start: Long,
        end: Long,
        comment: String,
    ): MailDraft {
        // Proposing a new time also has no fallback and always throws.
        throw IllegalStateException("Invitation time proposals are unavailable.")
    }

    suspend fun sendCalendarUpdate(
        account: AccountDraft,
        event: CalendarEvent,
        recipients: List<String>,
    ): CalendarMailDelivery = run {
        // Only the listed recipients get the update. The attendee list is not used here, and the
        // subject is prefixed with "Aktualisierung: ".
        send(
            account = account,
            to = recipients.joinToString(", "),
            cc = "",
            bcc = "",
            subject = "Aktualisierung: ${event.title}",
            body = event.description,
        )
        CalendarMailDelivery()
    }

    suspend fun sendCalendarCancellation(
        account: AccountDraft,
        event: CalendarEvent,
        recipients: List<String>,
        optionalComment: String,
        entireEvent: Boolean = true,
    ): CalendarMailDelivery = run {
        // The body is the optional comment rather than the event description. entireEvent is not
        // read in this default.
        send(
            account = account,
            to = recipients.joinToString(", "),
            cc = "",
            bcc = "",
            subject = "Absage: ${event.title}",
            body = optionalComment,
        )
        CalendarMailDelivery()
    }

    /**
     * Building a cancellation draft has no default and throws UnsupportedOperationException.
     */
    suspend fun prepareCalendarCancellationDraft(
        account: AccountDraft,
        target: CalendarEvent,
        cancellation: CalendarEvent,
        recipients: List<String>,
        draft: MailDraft,
    ): MailDraft = throw UnsupportedOperationException()

    suspend fun submitQueued(
        account: AccountDraft,
        draft: MailDraft,
    )
}
