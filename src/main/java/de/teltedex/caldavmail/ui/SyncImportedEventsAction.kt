/*
 * Suspend function object: invoking it runs synchronizeImportedEvents with the held store and the
 * shared syncPending state.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarEventStore

internal class SyncImportedEventsAction(
    private val store: CalendarEventStore,
    private val syncPending: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        synchronizeImportedEvents(store, syncPending)
    }
}
