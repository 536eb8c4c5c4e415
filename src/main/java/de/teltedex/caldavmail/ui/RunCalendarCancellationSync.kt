/*
 * Forwards one calendar cancellation sync to syncCancellation, passing its dependencies through
 * unchanged.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaCloudController

private suspend fun runCalendarCancellationSync(
    option: AccountCalendarOption,
    event: CalendarEvent,
    controller: MorgaCloudController,
    store: CalendarEventStore,
    accounts: List<AccountDraft>,
    reader: AccountCalendarEventReader,
    queue: CalendarMutationQueue,
    state: CalendarCancellationState,
    i18n: MorgaI18n,
    preferences: MailPreferences,
) {
    // The order differs from this function's parameter list: option and event go last.
    syncCancellation(controller, store, accounts, reader, queue, state, i18n, preferences, option, event)
}
