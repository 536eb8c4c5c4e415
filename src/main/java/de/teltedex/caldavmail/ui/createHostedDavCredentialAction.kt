/*
 * Creates a hosted DAV credential with the given label and scopes through the client from
 * hostedDavAccess. It stores the result in created, clears creating, and then calls
 * reloadHostedDavSettings.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaDavCreatedCredential
import de.teltedex.caldavmail.domain.MorgaDavScope
import de.teltedex.caldavmail.domain.MorgaHostedDavSettingsSnapshot

internal suspend fun createHostedDavCredentialAction(
    controller: MorgaCloudController,
    label: String,
    scopes: List<MorgaDavScope>,
    created: MutableState<MorgaDavCreatedCredential?>,
    creating: MutableState<Boolean>,
    userId: String,
    davUnlocked: MutableState<Boolean>,
    snapshot: MutableState<MorgaHostedDavSettingsSnapshot?>,
) {
    val client = controller.hostedDavAccess()
    val credential = client.createCredential(label, scopes)
    created.value = credential
    creating.value = false
    // The reload runs last, after both states are set. It gets the same userId, davUnlocked and
    // snapshot that the caller passed in.
    reloadHostedDavSettings(controller, userId, davUnlocked, snapshot)
}
