/*
 * Saves the per-section agenda periods as a single preference string whenever the collected flow
 * emits, and reports save failures as diagnostic warnings.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.PreferencesStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class AgendaPeriodsCollector(
    private val preferencesStore: PreferencesStore,
    private val diagnosticService: DiagnosticService,
) : FlowCollector<Map<AgendaSection, AgendaPeriod>> {
    override suspend fun emit(value: Map<AgendaSection, AgendaPeriod>) {
        try {
            // Builds comma-separated name pairs in map iteration order: sections A and B set to
            // periods P and Q give "A=P,B=Q". Sections absent from the map are not written.
            val raw = value.entries.joinToString(",") { (section, period) ->
                "${section.name}=${period.name}"
            }
            preferencesStore.saveUiValue(
                "workspace-agenda-periods",
                raw,
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown rather than logged.
            throw error
        } catch (error: Exception) {
            diagnosticService.warning(
                event = "agenda.filters.save_failed",
                detail = error.safeUiError(),
            )
        }
    }
}
