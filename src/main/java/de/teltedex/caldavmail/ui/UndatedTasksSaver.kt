/*
 * Writes each Boolean the flow emits to the undated-tasks calendar preference as its text form.
 * Any non-cancellation failure is logged and swallowed, so one failed write does not stop later
 * ones.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.PreferencesStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal class UndatedTasksSaver(
    private val preferencesStore: PreferencesStore,
    private val diagnosticService: DiagnosticService,
) : FlowCollector<Boolean> {
    override suspend fun emit(show: Boolean) {
        try {
            preferencesStore.saveUiValue("calendar-show-undated-tasks", show.toString())
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // Other exceptions are reported under this file's own warning code and then dropped,
            // so emit returns normally.
            diagnosticService.warning("calendar.undated_tasks.save_failed", cause.safeUiError())
        }
    }
}
