package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaCloudController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * What the grid does after it removed an event from a calendar: read the shown events from the
 * store again and, for a calendar that syncs through the cloud, send the removal on. It runs in
 * [scope] and the removal does not wait for it.
 */
internal fun gridEventRemovalCallback(
    scope: CoroutineScope,
    eventStore: CalendarEventStore,
    canvasDayPreload: Boolean,
    calendarI18n: MorgaI18n,
    selectedIds: Set<String>,
    preloadWindow: CalendarWindow,
    events: MutableState<List<CalendarEvent>>,
    eventsRevision: MutableState<Long>,
    loadError: MutableState<String?>,
    preferences: MailPreferences,
    cloudController: MorgaCloudController,
): AccountCalendarOption.() -> Unit = {
    val option = this
    scope.launch {
        reloadStoredEvents(eventStore, canvasDayPreload, calendarI18n, selectedIds, preloadWindow, events, eventsRevision, loadError)
        runCatching {
            if (syncCalendarEventToCloud(preferences, option)) cloudController.synchronizeCalendarEvents(eventStore)
        }.onFailure { loadError.value = safeUiError(it) }
    }
}
