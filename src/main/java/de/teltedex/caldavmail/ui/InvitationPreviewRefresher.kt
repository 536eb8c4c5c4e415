/*
 * Runs the preview load off the main thread on the Default dispatcher and publishes the result
 * into the Compose state. Any non-cancellation exception leaves the previous preview in place and
 * only sets failed.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarEventStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshInvitationPreview(
    store: CalendarEventStore,
    selected: Set<String>,
    window: CalendarWindow,
    uid: String,
    state: MutableState<InvitationPreviewData>,
) {
    try {
        val preview = withContext(Dispatchers.Default) {
            loadInvitationPreview(
                store = store,
                selected = selected,
                window = window,
                uid = uid,
            )
        }
        state.value = preview
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        state.value = state.value.copy(failed = true)
    }
}
