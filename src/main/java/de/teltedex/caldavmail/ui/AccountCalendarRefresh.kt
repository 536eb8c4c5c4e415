/*
 * Captures the calendar grid's refresh inputs once and, each time it is invoked with an account,
 * forwards them with that account to refreshGridEvents. The three MutableState holders are passed
 * on as the same objects, so anything the callee stores in them is what Compose readers of those
 * holders observe.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaCloudController

import kotlinx.coroutines.CoroutineScope

internal class AccountCalendarRefresh(
    private val scope: CoroutineScope,
    private val eventStore: CalendarEventStore,
    private val canvasDayPreload: Boolean,
    private val calendarI18n: MorgaI18n,
    private val selectedIds: Set<String>,
    private val preloadWindow: CalendarWindow,
    private val eventsDelegate: MutableState<List<CalendarEvent>>,
    private val eventsRevisionDelegate: MutableState<Long>,
    private val loadErrorDelegate: MutableState<String>,
    private val preferences: MailPreferences,
    private val cloudController: MorgaCloudController,
) {
    /**
     * Operator invoke lets an instance be called like a function, as refresh(account). Being
     * suspend, it can only run inside a coroutine and returns when refreshGridEvents does.
     */
    suspend operator fun invoke(account: AccountCalendarOption) {
        refreshGridEvents(
            scope = scope,
            eventStore = eventStore,
            canvasDayPreload = canvasDayPreload,
            calendarI18n = calendarI18n,
            selectedIds = selectedIds,
            preloadWindow = preloadWindow,
            eventsDelegate = eventsDelegate,
            eventsRevisionDelegate = eventsRevisionDelegate,
            loadErrorDelegate = loadErrorDelegate,
            preferences = preferences,
            cloudController = cloudController,
            account = account,
        )
    }
}
