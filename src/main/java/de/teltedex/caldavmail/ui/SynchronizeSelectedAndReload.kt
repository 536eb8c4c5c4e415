/*
 * Synchronizes the selected hosted DAV data, then reloads settings into the caller's state
 * holders.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaHostedDavSettingsSnapshot

internal suspend fun synchronizeSelectedAndReload(
    controller: MorgaCloudController,
    userId: String,
    unlocked: MutableState<Boolean>,
    settings: MutableState<MorgaHostedDavSettingsSnapshot?>,
) {
    controller.synchronizeHostedDavSelected()
    // This runs only after the synchronization returns, so an exception there leaves the settings
    // unreloaded.
    reloadHostedDavSettings(controller, userId, unlocked, settings)
}
