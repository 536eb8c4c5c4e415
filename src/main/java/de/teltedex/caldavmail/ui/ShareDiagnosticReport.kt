/*
 * Logs a user request, builds a diagnostic report, shares it and shows the share result's detail
 * text, then refreshes the stored status. Failures are logged and shown as a UI-safe message.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.DiagnosticStatus
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun shareDiagnosticReport(
    diagnosticService: DiagnosticService,
    feedbackDelegate: MutableState<String>,
    diagnosticStatusDelegate: MutableState<DiagnosticStatus?>,
    workingDelegate: MutableState<Boolean>
) {
    try {
        diagnosticService.info("diagnostics.report", "Bericht vom Benutzer angefordert")
        val report = diagnosticService.createReport()
        val result = diagnosticService.share(report)
        feedbackDelegate.value = result.detail
        // The status is read again only after a successful share; on failure it keeps its old
        // value.
        diagnosticStatusDelegate.value = diagnosticService.status()
    } catch (error: CancellationException) {
        // This is rethrown before the general handler, so coroutine cancellation propagates
        // instead of being logged and shown as an error.
        throw error
    } catch (error: Exception) {
        diagnosticService.error("diagnostics.share", error)
        feedbackDelegate.value = safeUiError(error)
    } finally {
        workingDelegate.value = false
    }
}
