/*
 * Stores the agenda's per-section account selections each time the collected flow emits, one UI
 * preference per section. Failures become diagnostic warnings, so collection continues.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CollectionFields
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.PreferencesStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class AgendaAccountFiltersCollector(
    private val preferencesStore: PreferencesStore,
    private val diagnosticService: DiagnosticService,
) : FlowCollector<Map<AgendaSection, Set<String>>> {
    override suspend fun emit(value: Map<AgendaSection, Set<String>>) {
        try {
            // EVENTS is skipped. Any other section missing from the map is saved as an empty
            // encoding, and ids are sorted so the stored value does not depend on set order.
            AgendaSection.entries
                .filter { section -> section != AgendaSection.EVENTS }
                .forEach { section ->
                    preferencesStore.saveUiValue(
                        "workspace-agenda-account-filters-${section.name}",
                        CollectionFields.encode(*value[section].orEmpty().sorted().toTypedArray()),
                    )
                }
        } catch (error: CancellationException) {
            // Lets coroutine cancellation propagate instead of logging it.
            throw error
        } catch (error: Exception) {
            diagnosticService.warning(
                event = "agenda.accounts.save_failed",
                detail = error.safeUiError(),
            )
        }
    }
}
