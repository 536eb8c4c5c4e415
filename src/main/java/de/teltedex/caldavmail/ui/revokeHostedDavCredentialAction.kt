/*
 * Revokes a hosted DAV credential by its id through the controller's hostedDavAccess client,
 * clears revoke, and then calls reloadHostedDavSettings.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaDavCredential
import de.teltedex.caldavmail.domain.MorgaHostedDavSettingsSnapshot

internal suspend fun revokeHostedDavCredentialAction(
    controller: MorgaCloudController,
    credential: MorgaDavCredential,
    revoke: MutableState<MorgaDavCredential?>,
    userId: String,
    davUnlocked: MutableState<Boolean>,
    snapshot: MutableState<MorgaHostedDavSettingsSnapshot?>,
) {
    controller.hostedDavAccess().revokeCredential(credential.id)
    // revoke is set to null only after revokeCredential returns, so if that call throws, revoke
    // still holds the credential.
    revoke.value = null
    reloadHostedDavSettings(controller, userId, davUnlocked, snapshot)
}
