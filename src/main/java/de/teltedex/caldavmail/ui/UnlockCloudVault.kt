/*
 * Initializes the cloud vault with a password and writes the result into Compose state. On success
 * it marks the vault unlocked, stores the new session, imports the snapshot and shows a localized
 * revision message. On failure it logs the error and shows a UI-safe message.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaCloudSession
import de.teltedex.caldavmail.domain.MorgaVaultSnapshot

internal suspend fun unlockCloudVault(
    controller: MorgaCloudController,
    session: MorgaCloudSession,
    password: String,
    onCloudDataImported: (MorgaVaultSnapshot) -> Unit,
    i18n: MorgaI18n,
    diagnosticService: DiagnosticService,
    cloudPassword: MutableState<String>,
    cloudVaultUnlocked: MutableState<Boolean>,
    cloudSession: MutableState<MorgaCloudSession?>,
    cloudFeedback: MutableState<String>,
    cloudWorking: MutableState<Boolean>,
) {
    try {
        val result = controller.initializeVault(session, password)
        // The password field is emptied on success, failure and cancellation, so the entered
        // password does not stay in state.
        cloudPassword.value = ""
        cloudVaultUnlocked.value = true
        cloudSession.value = result.session
        onCloudDataImported(result.snapshot)
        cloudFeedback.value = "${i18n.text(result.messageKey)} ${i18n.text(
            "cloud.revision",
            mapOf("revision" to result.revision.toString()),
        )}."
        diagnosticService.info("cloud.vault.unlock", "Cloud-Tresor entsperrt")
    } catch (error: CancellationException) {
        cloudPassword.value = ""
        throw error
    } catch (error: Exception) {
        cloudPassword.value = ""
        diagnosticService.error("cloud.vault.unlock", error)
        cloudFeedback.value = error.safeUiError()
    } finally {
        // Ends the busy state on every exit path.
        cloudWorking.value = false
    }
}
