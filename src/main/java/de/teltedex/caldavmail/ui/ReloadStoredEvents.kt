package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import kotlinx.coroutines.CancellationException

/**
 * Reads the shown calendars' events in the loaded window from the store again after a change, so
 * the view never shows an event twice or an old version; a failed read keeps the events and shows
 * the error. [canvasDayPreload] callers have already widened [preloadWindow] to the grid's days.
 */
@Suppress("UNUSED_PARAMETER")
internal suspend fun reloadStoredEvents(
    eventStore: CalendarEventStore,
    canvasDayPreload: Boolean,
    calendarI18n: MorgaI18n,
    selectedIds: Set<String>,
    preloadWindow: CalendarWindow,
    events: MutableState<List<CalendarEvent>>,
    eventsRevision: MutableState<Long>,
    loadError: MutableState<String?>,
) {
    try {
        events.value = eventStore.load(selectedIds, preloadWindow.fromEpochMillis, preloadWindow.toEpochMillis)
        eventsRevision.value += 1
        loadError.value = null
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        loadError.value = calendarI18n.text(safeUiError(error))
    }
}
