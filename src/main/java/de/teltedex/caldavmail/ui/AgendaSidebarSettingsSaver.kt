/*
 * Persists each emitted agenda sidebar settings value in encoded form under a single UI preference
 * key, and logs failed saves as warnings.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.PreferencesStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal class AgendaSidebarSettingsSaver(
    private val preferencesStore: PreferencesStore,
    private val diagnosticService: DiagnosticService,
) : FlowCollector<AgendaSidebarSettings> {
    override suspend fun emit(value: AgendaSidebarSettings) {
        val settings = value
        try {
            preferencesStore.saveUiValue("workspace-agenda-sidebar", settings.encode())
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the collecting coroutine still stops; the general catch
            // below would otherwise swallow it.
            throw error
        } catch (error: Exception) {
            diagnosticService.warning("agenda.sidebar.save_failed", error.safeUiError())
        }
    }
}
