/*
 * Logs out of the cloud by first asking the controller to end the remote session, then clearing
 * the local session whatever the remote result was. A remote failure is only logged as a warning.
 * A local failure is logged as an error and shown as feedback. cloudWorking is reset after both
 * steps.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaCloudSession

suspend fun cloudLogout(
    cloudController: MorgaCloudController,
    session: MorgaCloudSession,
    diagnosticService: DiagnosticService,
    i18n: MorgaI18n,
    cloudSessionState: MutableState<MorgaCloudSession?>,
    cloudVaultUnlockedState: MutableState<Boolean>,
    cloudFeedbackState: MutableState<String>,
    cloudWorkingState: MutableState<Boolean>
) {
    var cloudSession by cloudSessionState
    var cloudVaultUnlocked by cloudVaultUnlockedState
    var cloudFeedback by cloudFeedbackState
    var cloudWorking by cloudWorkingState
    try {
        cloudController.logout(session)
    } catch (error: Exception) {
        // Only the safeUiError text is logged, not the exception. Control then continues into the
        // local cleanup.
        diagnosticService.warning("cloud.logout.remote", safeUiError(error))
    } finally {
        // The local session is cleared even when the remote logout fails.
        try {
            cloudController.clearLocalSession()
            cloudSession = null
            cloudVaultUnlocked = false
            cloudFeedback = i18n.text("cloud.local_logout")
        } catch (error: Exception) {
            // If clearLocalSession throws, the session and vault flag keep their previous values.
            diagnosticService.error("cloud.logout.local", error)
            cloudFeedback = safeUiError(error)
        }
        // Placed outside the inner try, so it runs after either local outcome.
        cloudWorking = false
    }
}
