/*
 * Persists each emitted flag for showing agenda tasks without a reminder as "true" or "false"
 * text, and logs failures as a warning under an undated-tasks diagnostic key.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.PreferencesStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal class WorkspaceAgendaTasksWithoutReminderCollector(
    private val preferencesStore: PreferencesStore,
    private val diagnosticService: DiagnosticService,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        try {
            preferencesStore.saveUiValue("workspace-agenda-tasks-without-reminder", value.toString())
        } catch (cause: CancellationException) {
            // Cancellation passes through so the collector stops with its coroutine.
            throw cause
        } catch (cause: Exception) {
            diagnosticService.warning("agenda.undated_tasks.save_failed", cause.safeUiError())
        }
    }
}
