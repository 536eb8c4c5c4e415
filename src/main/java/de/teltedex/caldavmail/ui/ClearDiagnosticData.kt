/*
 * Clears diagnostic data through the service and writes the outcome into Compose state: the new
 * status and a localized message on success, or a UI-safe error text on failure.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.DiagnosticStatus

internal suspend fun clearDiagnosticData(
    diagnosticService: DiagnosticService,
    i18n: MorgaI18n,
    diagnosticStatusDelegate: MutableState<DiagnosticStatus?>,
    feedbackDelegate: MutableState<String>,
    workingDelegate: MutableState<Boolean>
) {
    try {
        diagnosticStatusDelegate.value = diagnosticService.clear()
        feedbackDelegate.value = i18n.text("diagnostics.data_deleted")
    } catch (error: Exception) {
        feedbackDelegate.value = safeUiError(error)
    } finally {
        // This runs on every exit, so the busy flag is reset even after an error.
        workingDelegate.value = false
    }
}
