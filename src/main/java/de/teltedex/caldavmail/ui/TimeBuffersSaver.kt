/*
 * Persists each collected Boolean under the time-buffers calendar key as "true" or "false". A save
 * that throws is reported as a warning, and the flow collection keeps running.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.PreferencesStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal class TimeBuffersSaver(
    private val preferencesStore: PreferencesStore,
    private val diagnosticService: DiagnosticService,
) : FlowCollector<Boolean> {
    override suspend fun emit(show: Boolean) {
        try {
            preferencesStore.saveUiValue("calendar-show-time-buffers", show.toString())
        } catch (cause: CancellationException) {
            // Cancellation is passed on here rather than caught by the general Exception handler
            // below.
            throw cause
        } catch (cause: Exception) {
            diagnosticService.warning("calendar.time_buffers.save_failed", cause.safeUiError())
        }
    }
}
