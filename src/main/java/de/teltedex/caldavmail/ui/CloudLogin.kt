/*
 * Signs in to the cloud with the email and password held in Compose state, stores the returned
 * session and blanks the password field. When the session's accountPlan is "abo", it also
 * initializes the vault with the same password, passes the snapshot to onCloudDataImported and
 * shows a localized message that includes the revision. Login and vault errors are logged through
 * diagnosticService and shown via safeUiError. cloudWorking is set to false on every exit.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaCloudSession
import de.teltedex.caldavmail.domain.MorgaVaultSnapshot

suspend fun cloudLogin(
    diagnosticService: DiagnosticService,
    cloudController: MorgaCloudController,
    onCloudDataImported: (MorgaVaultSnapshot) -> Unit,
    i18n: MorgaI18n,
    cloudPasswordState: MutableState<String>,
    cloudEmailState: MutableState<String>,
    cloudSessionState: MutableState<MorgaCloudSession?>,
    cloudVaultUnlockedState: MutableState<Boolean>,
    cloudFeedbackState: MutableState<String>,
    cloudWorkingState: MutableState<Boolean>
) {
    var cloudPassword by cloudPasswordState
    val cloudEmail by cloudEmailState
    var cloudSession by cloudSessionState
    var cloudVaultUnlocked by cloudVaultUnlockedState
    var cloudFeedback by cloudFeedbackState
    var cloudWorking by cloudWorkingState
    try {
        try {
            diagnosticService.info("cloud.login.start", "MOrga-Cloud-Anmeldung")
            val password = cloudPassword
            val email = cloudEmail
            val session = cloudController.login(email, password)
            cloudSession = session
            cloudPassword = ""
            diagnosticService.info("cloud.login.success", "MOrga-Cloud-Anmeldung erfolgreich")
            if (session.accountPlan == "abo") {
                try {
                    val vaultResult = cloudController.initializeVault(session, password)
                    // The session returned with the vault replaces the one from login.
                    cloudSession = vaultResult.session
                    cloudVaultUnlocked = true
                    onCloudDataImported(vaultResult.snapshot)
                    // The feedback is the localized message, then the revision text with the
                    // revision number filled in, ending with a period.
                    cloudFeedback =
                        "${i18n.text(vaultResult.messageKey)} ${i18n.text("cloud.revision", mapOf("revision" to vaultResult.revision.toString()))}."
                    diagnosticService.info("cloud.vault.initialize", "Cloud-Tresor initialisiert")
                } catch (vaultError: Exception) {
                    // The unlocked flag comes from what the controller reports after the failure,
                    // not a fixed false. The login session stays stored.
                    cloudVaultUnlocked = cloudController.isVaultUnlocked(session)
                    diagnosticService.error("cloud.vault.initialize", vaultError)
                    cloudFeedback =
                        i18n.text("cloud.login_vault_failed", mapOf("error" to safeUiError(vaultError)))
                }
            } else {
                cloudVaultUnlocked = false
            }
        } catch (error: Exception) {
            // If login itself throws, the session state is not set and the password field keeps
            // its value.
            diagnosticService.error("cloud.login", error)
            cloudFeedback = safeUiError(error)
        }
    } finally {
        // Runs even when the catch block throws, so the working flag never stays set.
        cloudWorking = false
    }
}
