/*
 * Runs a calendar cancellation sync by passing every argument unchanged to syncCancellation. It
 * suspends until that call finishes, and any exception it throws propagates to the caller.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaCloudController

internal suspend fun runSyncCancellation(
    cloudController: MorgaCloudController,
    eventStore: CalendarEventStore,
    accounts: List<AccountDraft>,
    calendarEventReader: AccountCalendarEventReader,
    mutationQueue: CalendarMutationQueue,
    cancellations: CalendarCancellationState,
    calendarI18n: MorgaI18n,
    preferences: MailPreferences,
    calendarOption: AccountCalendarOption,
    event: CalendarEvent
) {
    // The calendarOption argument is passed as the account parameter, and no result or error
    // handling is added here.
    syncCancellation(
        account = calendarOption,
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
