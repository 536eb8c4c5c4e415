/*
 * Saves each emitted set of calendar ids under one UI preference key, sorted before encoding, and
 * reports a save failure as a diagnostic warning instead of throwing it into the flow.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CollectionFields
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.PreferencesStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal class AgendaMailCalendarsCollector(
    private val preferencesStore: PreferencesStore,
    private val diagnosticService: DiagnosticService,
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        try {
            preferencesStore.saveUiValue(
                "workspace-agenda-mail-calendars",
                CollectionFields.encode(*value.sorted().toTypedArray()),
            )
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            diagnosticService.warning("agenda.mail_calendar.save_failed", cause.safeUiError())
        }
    }
}
