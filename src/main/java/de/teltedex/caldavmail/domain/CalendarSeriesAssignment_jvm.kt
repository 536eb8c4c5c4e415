/*
 * Turns an invitation occurrence assignment into its protocol form and deletes an assigned
 * calendar copy over CalDAV. A conversion with no remembered series copies the invitation's own
 * fields. A remembered link is accepted only if it matches the current account, and only its
 * identity fields are passed on. Removal checks the event's entity tag and then runs the network
 * call on the IO dispatcher.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavEntityTag
import de.teltedex.caldavmail.protocol.CalendarMailDavService
import de.teltedex.caldavmail.protocol.CalendarOccurrenceAssignment
import de.teltedex.caldavmail.protocol.ConnectionSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun InvitationOccurrenceAssignment.toProtocolOccurrenceAssignment(
    account: AccountDraft,
): CalendarOccurrenceAssignment {
    // The arguments must stay in the protocol constructor's parameter order, because they are
    // passed by position.
    val remembered = rememberedSeries ?: return CalendarOccurrenceAssignment(
        resourceUrl,
        targetUid,
        title,
        startEpochMillis,
        endEpochMillis,
        confirmation,
        targetOrganizer,
        targetSequence,
    )

    // The remembered link is only valid for the same mail account, one of its calendars and login.
    require(
        remembered.mailAccount == accountKey(account) &&
            (account.calendarCollections.map { it.url } + account.calendarUrl).any { it.trimEnd(*charArrayOf()) == remembered.calendarUrl.trimEnd(*charArrayOf()) } &&
            remembered.calendarLogin == resolvedConnectionCredentials(account).calendarUsername,
    )
    // The remembered form carries only the resource URL, the target UID and organizer, and the
    // invitation UID and organizer. Title, times, confirmation and sequence are dropped.
    return CalendarOccurrenceAssignment.remembered(
        remembered.resourceUrl,
        remembered.targetUid,
        remembered.targetOrganizer,
        remembered.invitationUid,
        remembered.invitationOrganizer,
    )
}

internal suspend fun removeAssignedCalendarCopy(
    settings: ConnectionSettings,
    event: CalendarEvent,
    invitation: CalendarInvitationDetails,
    attendee: String,
    linkedCancellation: String = "",
): Unit = withContext(Dispatchers.IO) {
    // This fails with IllegalArgumentException before any network call when the stored entity tag
    // yields no identity.
    require(CalDavEntityTag.identity(event.etag) != null)
    CalendarMailDavService().remove(
        settings,
        event.resourceId,
        CalendarMailDavService.Removal(
            calendarBaseUid(event),
            invitation.recurrenceId,
            recurrenceTimeZone(invitation),
            event.organizer,
            attendee,
            event.sequence,
            event.etag,
            event.recurrenceId.isNullOrBlank(),
            linkedCancellation,
        ),
    )
}
