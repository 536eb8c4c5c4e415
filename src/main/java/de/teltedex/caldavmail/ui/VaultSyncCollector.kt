/*
 * Runs one automatic vault sync per incoming Unit and writes the outcome into Compose state shared
 * with the UI. An account change clears pending decisions and conflict state, and a missing
 * account or locked vault ends the run. A pulled result goes to the latest callback and raises the
 * notice, a VaultSyncConflict is shown unless it was dismissed, and other exceptions are only
 * logged.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaVaultSnapshot
import de.teltedex.caldavmail.domain.VaultConflictResolution
import de.teltedex.caldavmail.domain.VaultSyncConflict

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal class VaultSyncCollector(
    private val controller: MorgaCloudController,
    private val decisions: MutableMap<String, VaultConflictResolution>,
    private val diagnostics: DiagnosticService,
    private val userId: MutableState<String?>,
    private val dismissed: MutableState<Pair<String, Long>?>,
    private val conflict: MutableState<VaultSyncConflict?>,
    private val latestOnApplied: State<(MorgaVaultSnapshot) -> Unit>,
    private val showNotice: MutableState<Boolean>,
    private val notice: MutableIntState
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        try {
            val account = controller.loadSavedSession()
            // A different signed-in user invalidates pending decisions and conflicts
            if (account?.userId != userId.value) {
                decisions.clear()
                dismissed.value = null
                conflict.value = null
                userId.value = account?.userId
            }
            if (account == null || !controller.isVaultUnlocked(account)) return
            // Copy taken so the controller receives a fixed set of choices even though the shared
            // map is pruned afterwards.
            val currentDecisions = decisions.toMap()
            val result = controller.synchronizeVault(account, currentDecisions)
            // The two-argument remove drops an entry only if it still holds the same choice, so a
            // decision the user changed during the sync is kept for the next run.
            currentDecisions.forEach { (key, choice) -> decisions.remove(key, choice) }
            // A finished sync clears the shown conflict and forgets the dismissal, so a later
            // conflict with the same key and revision appears again.
            conflict.value = null
            dismissed.value = null
            if (result.messageKey == "cloud.vault_pulled") {
                latestOnApplied.value.invoke(result.snapshot)
                showNotice.value = true
                // The counter changes on every pull, so observers see a new value even when
                // showNotice is already true.
                notice.intValue += 1
            }
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation is not swallowed by the generic Exception
            // catch below.
            throw error
        } catch (error: VaultSyncConflict) {
            // Only surface conflicts the user has not already dismissed
            val key = error.key to error.revision
            // For example, after a dismissed (A, 3), another (A, 3) is ignored but (A, 4) is
            // shown.
            if (key != dismissed.value) conflict.value = error
        } catch (error: Exception) {
            diagnostics.warning(
                "cloud.vault.automatic",
                error::class.simpleName.orEmpty()
            )
        }
    }
}
