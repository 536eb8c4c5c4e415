/*
 * Resolves an original-source conflict through the store and reports the outcome through
 * callbacks. On success, the pending review and the error are both cleared. On failure, the error
 * is set and the review is kept. Busy is reset in every case.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarConflictChanged
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarEventStoreSnapshot
import de.teltedex.caldavmail.domain.CalendarOriginalSourceConflict
import kotlinx.coroutines.CancellationException

internal suspend fun resolveSourceConflict(
    store: CalendarEventStore,
    expected: CalendarEventStoreSnapshot,
    conflict: CalendarOriginalSourceConflict,
    useRemote: Boolean,
    changed: String,
    sourceReview: (Pair<CalendarEventStoreSnapshot, CalendarOriginalSourceConflict>?) -> Unit,
    error: (String?) -> Unit,
    busy: (Boolean) -> Unit
) {
    try {
        store.resolveOriginalSourceConflict(expected, conflict, useRemote)
        // Reached only when resolution returned normally, so a failed attempt keeps the review
        // pair open for retry.
        sourceReview(null)
        error(null)
    } catch (failure: CancellationException) {
        // CancellationException is an Exception subtype. Without this rethrow, the catch below
        // would swallow coroutine cancellation. The finally block still resets busy.
        throw failure
    } catch (failure: Exception) {
        // A CalendarConflictChanged failure shows the caller's changed text. Any other failure
        // goes through safeUiError.
        error(if (failure is CalendarConflictChanged) changed
            else safeUiError(failure))
    } finally { busy(false) }
}
