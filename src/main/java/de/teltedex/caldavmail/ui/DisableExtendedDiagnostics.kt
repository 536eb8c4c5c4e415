/*
 * Turns off extended diagnostics through the service, publishing the returned status and a
 * localized message into Compose state. Failures show a UI-safe error text instead, and the
 * finally block resets the working flag on success and failure alike.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.DiagnosticStatus

internal class DisableExtendedDiagnostics(
    private val diagnosticService: DiagnosticService,
    private val i18n: MorgaI18n,
    private val diagnosticStatus: MutableState<DiagnosticStatus?>,
    private val feedback: MutableState<String>,
    private val working: MutableState<Boolean>,
) {
    suspend fun disableExtended() {
        try {
            try {
                val status = diagnosticService.setExtendedEnabled(false)
                // Status is replaced only when the service call returns normally.
                diagnosticStatus.value = status
                feedback.value = i18n.text("diagnostics.extended_disabled")
            } catch (error: Exception) {
                feedback.value = error.safeUiError()
            }
        } finally {
            working.value = false
        }
    }
}
