/*
 * Renames a calendar in the event store, then synchronizes the store's events through the cloud
 * controller, and turns failures into a status message.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.MorgaCloudController
import java.util.concurrent.CancellationException

private suspend fun renameCalendarAndSynchronize(
    publicationStore: CalendarEventStore,
    option: AccountCalendarOption,
    name: String,
    sharingController: MorgaCloudController,
    status: MutableState<String>
) {
    try {
        publicationStore.renameMorgaCalendar(option.id, name)
        // Runs only after the rename succeeds, so a rename that throws is never followed by a
        // synchronization.
        sharingController.synchronizeCalendarEvents(publicationStore)
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        status.value = safeUiError(exception)
    }
}
