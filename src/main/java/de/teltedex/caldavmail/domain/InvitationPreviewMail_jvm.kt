/*
 * Builds a mail draft that proposes a new time for an invitation. A placeholder draft to the
 * organizer gets a fresh reply ID. InvitationResponseService then prepares the proposal from the
 * invitation's calendar data and that ID. Its subject and encoded MIME replace the placeholder's.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.ConnectionSettings
import de.teltedex.caldavmail.protocol.InvitationResponseService

internal fun prepareInvitationProposalMail(
    settings: ConnectionSettings,
    account: AccountDraft,
    invitation: CalendarInvitationDetails,
    occurrence: CalendarEvent,
    start: Long,
    end: Long,
    comment: String,
): MailDraft {
    val placeholder = MailDraft(
        id = calendarReplyMailId(newCalendarRecordId()),
        accountKey = account.accountKey(),
        to = invitation.organizer,
        subject = invitation.summary,
        body = comment,
        remoteMailboxId = "@calendar",
    )
    // Without raw calendar text, the proposal source is written from the occurrence with its
    // attendees stripped.
    val source = invitation.rawCalendar.ifBlank {
        writeCalendarFile(listOf(occurrence.copy(attendees = emptyList())))
    }
    val prepared = InvitationResponseService()
        .prepareCalendarProposal(
            settings,
            source,
            start,
            end,
            comment,
            occurrence.recurrenceId.orEmpty(),
            placeholder.id,
        )
    // Only the subject and MIME change; the ID, recipient and body stay.
    return placeholder.copy(
        subject = prepared.subject(),
        encodedMime = prepared.encodedMime(),
    )
}
