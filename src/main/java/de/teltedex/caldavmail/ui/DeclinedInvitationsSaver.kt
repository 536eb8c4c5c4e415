/*
 * Stores each Boolean collected from a flow as the declined-invitations calendar preference,
 * written as "true" or "false". A failed save becomes a warning, and collection goes on.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.PreferencesStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal class DeclinedInvitationsSaver(
    private val preferencesStore: PreferencesStore,
    private val diagnosticService: DiagnosticService,
) : FlowCollector<Boolean> {
    override suspend fun emit(show: Boolean) {
        try {
            preferencesStore.saveUiValue("calendar-show-declined-invitations", show.toString())
        } catch (cause: CancellationException) {
            // Rethrown so that coroutine cancellation still ends the collecting coroutine instead
            // of being logged as a failed save.
            throw cause
        } catch (cause: Exception) {
            diagnosticService.warning("calendar.declined.save_failed", cause.safeUiError())
        }
    }
}
