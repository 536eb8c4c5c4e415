/*
 * Unlocks a hosted DAV collection using its id, its keyEpoch and a password, then reloads settings
 * and synchronizes the selection.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaHostedDavSettingsSnapshot
import de.teltedex.caldavmail.domain.MorgaOwnedCollection

internal suspend fun unlockHostedDavCollectionAction(
    controller: MorgaCloudController,
    target: MorgaOwnedCollection?,
    password: String,
    userId: String,
    davUnlocked: MutableState<Boolean>,
    snapshot: MutableState<MorgaHostedDavSettingsSnapshot?>,
) {
    // A null target throws IllegalArgumentException before any controller call. After this line,
    // target is smart-cast to non-null.
    requireNotNull(target)
    controller.unlockHostedDavCollection(target.id, target.keyEpoch, password)
    reloadHostedDavSettings(controller, userId, davUnlocked, snapshot)
    // Unlike the select action, this sync always runs, and it runs after the reload.
    controller.synchronizeHostedDavSelected()
}
