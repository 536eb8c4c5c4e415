/*
 * Saves the chosen agenda task sort by its enum name when the collected flow emits, and logs save
 * failures as diagnostic warnings.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.PreferencesStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class AgendaTaskSortCollector(
    private val preferencesStore: PreferencesStore,
    private val diagnosticService: DiagnosticService,
) : FlowCollector<AgendaTaskSort?> {
    override suspend fun emit(value: AgendaTaskSort?) {
        // A null emission writes nothing, so the previously stored sort stays in place.
        if (value == null) return
        try {
            preferencesStore.saveUiValue(
                "workspace-agenda-task-sort",
                value.name,
            )
        } catch (error: CancellationException) {
            // Keeps cancellation propagating.
            throw error
        } catch (error: Exception) {
            // Caught here so a failed write does not stop flow collection.
            diagnosticService.warning(
                event = "agenda.task_sort.save_failed",
                detail = error.safeUiError(),
            )
        }
    }
}
