/*
 * Saves the selected agenda task statuses whenever the collected flow emits, encoding their names
 * into one preference value. Failures are logged as diagnostic warnings instead of thrown.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CollectionFields
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.PreferencesStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class AgendaTaskStatusesCollector(
    private val preferencesStore: PreferencesStore,
    private val diagnosticService: DiagnosticService,
) : FlowCollector<Set<AgendaTaskStatus>> {
    override suspend fun emit(value: Set<AgendaTaskStatus>) {
        try {
            // Names are taken in enum declaration order rather than set order, so equal sets are
            // stored identically. An empty set encodes no names.
            preferencesStore.saveUiValue(
                "workspace-agenda-task-statuses",
                CollectionFields.encode(
                    *AgendaTaskStatus.entries
                        .filter { it in value }
                        .map { it.name }
                        .toTypedArray(),
                ),
            )
        } catch (error: CancellationException) {
            // Rethrown so cancellation is not reported as a save failure.
            throw error
        } catch (error: Exception) {
            diagnosticService.warning(
                event = "agenda.task_statuses.save_failed",
                detail = error.safeUiError(),
            )
        }
    }
}
