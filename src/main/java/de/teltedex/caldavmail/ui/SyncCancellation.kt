package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.processPendingCalendarMutations
import kotlinx.coroutines.CancellationException

/**
 * Sends a cancelled event's removal on at once instead of waiting for the background sync: a
 * CalDAV delete through the mutation queue, the app's own and synced device calendars to the
 * cloud. The cancellation already stands locally, so a failure is only reported with the
 * cancellations' messages; the queued delete stays for the next sync.
 */
internal suspend fun syncCancellation(
    cloudController: MorgaCloudController,
    eventStore: CalendarEventStore,
    accounts: List<AccountDraft>,
    calendarEventReader: AccountCalendarEventReader,
    mutationQueue: CalendarMutationQueue,
    cancellations: CalendarCancellationState,
    calendarI18n: MorgaI18n,
    preferences: MailPreferences,
    account: AccountCalendarOption,
    event: CalendarEvent,
) {
    try {
        if (syncCalendarEventToCloud(preferences, account)) {
            cloudController.synchronizeCalendarEvents(eventStore)
        } else if (account.accountEmail != "@device.local") {
            processPendingCalendarMutations(accounts, calendarEventReader, eventStore, mutationQueue).lastError
                ?.let { cancellations.report("${event.title}: ${calendarI18n.text(it)}") }
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        cancellations.report("${event.title}: ${calendarI18n.text(safeUiError(error))}")
    }
}
