/*
 * Starts a coroutine in the given scope that runs syncCancellation for one selected event and
 * hands over the cloud controller, store, accounts, reader, mutation queue, cancellation state,
 * i18n, preferences and calendar option. The caller returns at once, and the work lives only as
 * long as cancellationScope.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaCloudController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The Job from launch is discarded, so this one sync can only be stopped by cancelling
 * cancellationScope as a whole.
 */
internal fun launchCancellationSync(cancellationScope: CoroutineScope, selected: CalendarEvent, cloudController: MorgaCloudController, eventStore: CalendarEventStore, accounts: List<AccountDraft>, calendarEventReader: AccountCalendarEventReader, mutationQueue: CalendarMutationQueue, cancellations: CalendarCancellationState, calendarI18n: MorgaI18n, preferences: MailPreferences, option: AccountCalendarOption) { cancellationScope.launch {
    // The argument order differs from this function's own: selected moves to the end.
    syncCancellation(
        cloudController,
        eventStore,
        accounts,
        calendarEventReader,
        mutationQueue,
        cancellations,
        calendarI18n,
        preferences,
        option,
        selected
    )
} }
