/*
 * Toggles DAV for an owned collection and passes the current selectionName text with it. It then
 * clears selection, reloads settings, and synchronizes only when DAV was just turned on.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaHostedDavSettingsSnapshot
import de.teltedex.caldavmail.domain.MorgaOwnedCollection

internal suspend fun selectHostedDavCollectionAction(
    controller: MorgaCloudController,
    target: MorgaOwnedCollection,
    selectionName: MutableState<String>,
    selection: MutableState<MorgaOwnedCollection?>,
    userId: String,
    davUnlocked: MutableState<Boolean>,
    snapshot: MutableState<MorgaHostedDavSettingsSnapshot?>,
) {
    // target still holds its state from before the call, so !target.davEnabled is the new state.
    // For example, a collection with davEnabled false is sent true.
    controller.selectHostedDavCollection(target, !target.davEnabled, selectionName.value)
    selection.value = null
    reloadHostedDavSettings(controller, userId, davUnlocked, snapshot)
    // This reads the same pre-call flag, so sync runs only after enabling, and only once the
    // reload is done.
    if (!target.davEnabled) controller.synchronizeHostedDavSelected()
}
