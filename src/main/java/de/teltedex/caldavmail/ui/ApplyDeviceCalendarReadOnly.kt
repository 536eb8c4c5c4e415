/*
 * Sets a device calendar's read-only flag and reports any failure as a status message instead of
 * throwing.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.setDeviceCalendarReadOnly
import java.util.concurrent.CancellationException

private suspend fun applyDeviceCalendarReadOnly(
    collection: CalendarCollection,
    readOnly: Boolean,
    status: MutableState<String>
) {
    try {
        setDeviceCalendarReadOnly(collection, readOnly)
    } catch (exception: CancellationException) {
        // Rethrown so that cancelling the calling coroutine is not shown as an error.
        throw exception
    } catch (exception: Exception) {
        status.value = safeUiError(exception)
    }
}
