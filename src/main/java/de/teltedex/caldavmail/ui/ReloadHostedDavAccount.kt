/*
 * Reloads the hosted DAV account by passing all arguments unchanged to reloadHostedDavSettings.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaHostedDavSettingsSnapshot

internal suspend fun reloadHostedDavAccount(
    controller: MorgaCloudController,
    userId: String,
    unlocked: MutableState<Boolean>,
    settings: MutableState<MorgaHostedDavSettingsSnapshot?>,
) {
    // The caller's Compose state holders are passed by reference, so the callee works on the same
    // state objects.
    reloadHostedDavSettings(controller, userId, unlocked, settings)
}
