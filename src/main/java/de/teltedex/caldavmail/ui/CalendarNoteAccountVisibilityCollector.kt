/*
 * Saves each emitted map of account id to note visibility as one flat list of encoded fields, and
 * turns store failures into a diagnostic warning.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CollectionFields
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.PreferencesStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal class CalendarNoteAccountVisibilityCollector(
    private val preferencesStore: PreferencesStore,
    private val diagnosticService: DiagnosticService,
) : FlowCollector<Map<String, Boolean>> {
    override suspend fun emit(value: Map<String, Boolean>) {
        try {
            preferencesStore.saveUiValue(
                "calendar-note-account-visibility",
                // Stored as alternating account id / visibility fields.
                CollectionFields.encode(
                    *value.entries
                        .flatMap { (accountId, visible) -> listOf(accountId, visible.toString()) }
                        .toTypedArray(),
                ),
            )
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            diagnosticService.warning("calendar.note_accounts.save_failed", cause.safeUiError())
        }
    }
}
