/*
 * Turns extended diagnostics on through the service and shows the result in Compose state: the
 * returned status and a localized notice on success, or a UI-safe error message otherwise.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.DiagnosticStatus

internal suspend fun enableExtendedDiagnostics(
    diagnosticService: DiagnosticService,
    i18n: MorgaI18n,
    diagnosticStatusDelegate: MutableState<DiagnosticStatus?>,
    feedbackDelegate: MutableState<String>,
    workingDelegate: MutableState<Boolean>
) {
    try {
        diagnosticStatusDelegate.value = diagnosticService.setExtendedEnabled(true)
        feedbackDelegate.value = i18n.text("diagnostics.extended_enabled")
    } catch (error: Exception) {
        feedbackDelegate.value = safeUiError(error)
    } finally {
        // This is cleared in finally, so the working flag drops on success and failure alike.
        workingDelegate.value = false
    }
}
