/*
 * Declares how invitation replies are sent and cancellations filed, each addressing one message by
 * mailbox, UID and UIDVALIDITY.
 */
package de.teltedex.caldavmail.domain

/** Sends replies to calendar invitations received by mail. */
interface AccountInvitationResponder {
    /**
     * Only the trailing parameters have defaults: both confirmations default to null and
     * onReplySent to a no-op, so a first call can omit them.
     */
    suspend fun respond(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        uidValidity: Long,
        answer: InvitationAnswer,
        optionalComment: String,
        preferences: MailPreferences,
        confirmedOrganizerChange: String? = null,
        confirmedOccurrence: InvitationOccurrenceAssignment? = null,
        onReplySent: () -> Unit = {},
    ): InvitationAnswerResult

    /** Files an inbound cancellation. */
    suspend fun fileCancellation(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        uidValidity: Long,
        invitation: CalendarInvitationDetails,
        preferences: MailPreferences,
    ): Boolean
}
