/*
 * Resets the hosted DAV settings screen state, then hands a reload of the settings to the supplied
 * work runner along with the scope, busy and error states.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaDavCreatedCredential
import de.teltedex.caldavmail.domain.MorgaHostedDavSettingsSnapshot
import kotlinx.coroutines.CoroutineScope

// Clears the shown credential and snapshot, then reloads the settings as busy work.
internal fun hostedDavCreateAndReload(
    created: MutableState<MorgaDavCreatedCredential?>,
    snapshot: MutableState<MorgaHostedDavSettingsSnapshot?>,
    controller: MorgaCloudController,
    userId: String,
    davUnlocked: MutableState<Boolean>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    work: (CoroutineScope, MutableState<Boolean>, MutableState<String?>, suspend () -> Unit) -> Unit,
    reload: suspend (
        MorgaCloudController,
        String,
        MutableState<Boolean>,
        MutableState<MorgaHostedDavSettingsSnapshot?>,
    ) -> Unit,
) {
    // Both resets run synchronously before the work runner is called, so the old credential and
    // snapshot disappear at once, whatever the reload later does or whether it fails.
    created.value = null
    snapshot.value = null
    work(scope, busy, error) {
        // The reload receives the same snapshot state that was just set to null, together with the
        // unlock flag, so a fresh snapshot can be written back into it.
        reload(controller, userId, davUnlocked, snapshot)
    }
}
