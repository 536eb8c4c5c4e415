package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaCloudController

/**
 * A cancellation's removal is sent on at once from this calendar ([launchCancellationSync]) instead
 * of waiting for the background sync.
 */
internal fun AccountCalendarOption.deleteEventAction(
    cancellationScope: kotlinx.coroutines.CoroutineScope,
    selected: CalendarEvent,
    cloudController: MorgaCloudController,
    eventStore: CalendarEventStore,
    accounts: List<AccountDraft>,
    calendarEventReader: AccountCalendarEventReader,
    mutationQueue: CalendarMutationQueue,
    cancellations: CalendarCancellationState,
    calendarI18n: MorgaI18n,
    preferences: MailPreferences,
) = launchCancellationSync(
    cancellationScope, selected, cloudController, eventStore, accounts, calendarEventReader,
    mutationQueue, cancellations, calendarI18n, preferences, this,
)
