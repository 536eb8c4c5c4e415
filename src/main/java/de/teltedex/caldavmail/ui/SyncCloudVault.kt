/*
 * Runs one cloud vault sync and writes the outcome into Compose state. On success it stores the
 * returned session, passes the snapshot to the import callback and shows a localized message that
 * ends with the revision. On failure it logs the error and shows a UI-safe message.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CloudSignInRequired
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaCloudSession
import de.teltedex.caldavmail.domain.MorgaVaultSnapshot

internal suspend fun syncCloudVault(
    controller: MorgaCloudController,
    session: MorgaCloudSession,
    onCloudDataImported: (MorgaVaultSnapshot) -> Unit,
    i18n: MorgaI18n,
    diagnosticService: DiagnosticService,
    cloudSession: MutableState<MorgaCloudSession?>,
    cloudFeedback: MutableState<String>,
    cloudWorking: MutableState<Boolean>,
) {
    try {
        val result = controller.synchronizeVault(session)
        cloudSession.value = result.session
        onCloudDataImported(result.snapshot)
        cloudFeedback.value = "${i18n.text(result.messageKey)} ${i18n.text(
            "cloud.revision",
            mapOf("revision" to result.revision.toString()),
        )}."
        diagnosticService.info("cloud.vault.sync", "Cloud-Tresor synchronisiert")
    } catch (error: Exception) {
        diagnosticService.error("cloud.vault.sync", error)
        cloudFeedback.value = error.safeUiError()
        // Only a sign-in-required failure clears the stored session. Other failures leave the
        // session as it was.
        if (error is CloudSignInRequired) {
            cloudSession.value = null
        }
    } finally {
        // Runs on success, failure and cancellation alike, which ends the busy state.
        cloudWorking.value = false
    }
}
