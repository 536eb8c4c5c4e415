/*
 * Saves a vault's local preference through the controller and mirrors the result into two Compose
 * states: local takes the new value only after the save succeeds, and saveFailed records whether a
 * step threw.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.VaultPreference
import java.util.concurrent.CancellationException

internal suspend fun saveVaultLocalPreference(
    controller: MorgaCloudController,
    preference: VaultPreference,
    next: Boolean,
    local: MutableState<Boolean>,
    saveFailed: MutableState<Boolean>,
) {
    // Cancellation is rethrown in both blocks so a cancelled coroutine stops instead of being
    // reported as a failed save.
    try {
        controller.setLocalVaultPreference(preference, next)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        saveFailed.value = true
        return
    }

    try {
        local.value = next
        saveFailed.value = false
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        saveFailed.value = true
    }
}
