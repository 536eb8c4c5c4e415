/*
 * Cancels a calendar event the user organizes. It first picks the sender account, then removes the
 * event either from the team cloud calendar or through the device and local path. After that it
 * reschedules reminders and, on the non-team path, starts a background sync without waiting for
 * it. Last, it mails a cancellation to the remaining invitees, or returns null when there are
 * none.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMailDelivery
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.gridInvitationRecipients
import de.teltedex.caldavmail.domain.forTeamInvitation
import de.teltedex.caldavmail.domain.nextTeamSeriesSequence
import de.teltedex.caldavmail.domain.scheduleCalendarEventReminders
import de.teltedex.caldavmail.domain.supportsMail

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun startCalendarCancellation(
    accounts: List<AccountDraft>,
    noInvitationAccountText: String,
    event: CalendarEvent,
    teamCalendar: Boolean,
    cloudController: MorgaCloudController,
    teamWorkspace: TeamCalendarWorkspace,
    option: AccountCalendarOption,
    cancellationScope: CoroutineScope,
    messageSender: AccountMessageSender,
    comment: String,
    writableTeamIds: Set<String>,
    teamRead: TeamCalendarReadState,
    deviceCalendarGateway: DeviceCalendarGateway,
    mutationQueue: CalendarMutationQueue,
    eventStore: CalendarEventStore,
    preferences: MailPreferences,
    calendarEventReader: AccountCalendarEventReader,
    cancellations: CalendarCancellationState,
    calendarI18n: MorgaI18n,
    removed: () -> Unit
): CalendarMailDelivery? {
    // The sender must be a mail-capable account whose address matches the organizer, ignoring
    // case. Otherwise error throws with noInvitationAccountText before anything is removed.
    val sender = accounts.firstOrNull {
        it.supportsMail() && it.emailAddress.equals(event.organizer, ignoreCase = true)
    } ?: error(noInvitationAccountText)
    // The organizer's own address is dropped, so an event with no other invitees gives an empty
    // list and no mail is sent.
    val recipients = event.gridInvitationRecipients()
        .filterNot { it.equals(sender.emailAddress, ignoreCase = true) }
    val outgoing = if (teamCalendar) {
        // Only whole team events that the user may edit go on; a recurrence instance or a missing
        // permission makes check throw.
        check(
            event.recurrenceId.isNullOrBlank() &&
                canEditTeamEvent(writableTeamIds, teamRead, event)
        )
        // Team events are deleted against their current positive revision.
        val expectedRevision = requireNotNull(event.etag.toLongOrNull())
        // For example, an etag of "7" passes, while "0" fails this check and "abc" fails
        // requireNotNull.
        check(expectedRevision > 0L)
        // The "team-calendar:" prefix is stripped from calendarId before the write.
        cloudController.writeTeamCalendarEvent(
            event.calendarId.removePrefix("team-calendar:"),
            event.resourceId,
            expectedRevision,
            null
        )
        // Both calls run only after the remote write returns, so a throwing write skips them.
        removed()
        teamWorkspace.refresh()
        // The mailed cancellation carries the next series sequence, with attendees and reminders
        // cleared.
        event.forTeamInvitation().copy(
            sequence = event.nextTeamSeriesSequence(),
            attendees = emptyList(),
            reminderMinutes = null
        )
    } else {
        removeCalendarEvent(
            deviceCalendarGateway,
            accounts,
            mutationQueue,
            eventStore,
            preferences,
            option,
            event
        )
        removed()
        // The sequence is bumped by one, for example 4 becomes 5.
        event.copy(sequence = event.sequence + 1)
    }
    // This runs on both paths, after the event has been removed.
    scheduleCalendarEventReminders()
    if (!teamCalendar) {
        // The sync runs in cancellationScope and is not awaited, so the mail below does not wait
        // for it; team events skip it.
        cancellationScope.launch {
            syncCancellation(
                account = option,
                event = event,
                cloudController = cloudController,
                eventStore = eventStore,
                accounts = accounts,
                calendarEventReader = calendarEventReader,
                mutationQueue = mutationQueue,
                cancellations = cancellations,
                calendarI18n = calendarI18n,
                preferences = preferences
            )
        }
    }
    // A null result means no cancellation mail was sent.
    if (recipients.isEmpty()) return null
    return messageSender.sendCalendarCancellation(
        account = sender,
        event = outgoing,
        recipients = recipients,
        optionalComment = comment
    )
}
