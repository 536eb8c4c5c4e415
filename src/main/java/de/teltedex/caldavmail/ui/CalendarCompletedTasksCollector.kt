/*
 * Persists each emitted flag for showing completed tasks as the text "true" or "false", and logs a
 * warning when the store fails.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.PreferencesStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal class CalendarCompletedTasksCollector(
    private val preferencesStore: PreferencesStore,
    private val diagnosticService: DiagnosticService,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        try {
            preferencesStore.saveUiValue("calendar-show-completed-tasks", value.toString())
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so the collecting coroutine still stops; only other
            // exceptions are reported.
            throw cause
        } catch (cause: Exception) {
            diagnosticService.warning("calendar.completed_tasks.save_failed", cause.safeUiError())
        }
    }
}
