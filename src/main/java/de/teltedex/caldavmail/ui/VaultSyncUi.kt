/*
 * Keeps the vault in step with the device while the workspace is active, and lets the user switch
 * a single preference between synced and device-only. AutomaticVaultSync merges a 45-second
 * ticker, explicit sync requests and session changes into one conflated stream. Each trigger calls
 * syncVault with the conflict choices made so far. Each result can raise a conflict dialog and can
 * hand a snapshot to the caller, which also shows a short notice. A dialog choice is stored by
 * item key and revision and then asks for another sync, so the next run carries it.
 * VaultLocalPreference reads the device-only set, rereads it when the preference revision or
 * session changes, and writes changes through setLocalVaultPreference.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaVaultSnapshot
import de.teltedex.caldavmail.domain.VaultConflictChoice
import de.teltedex.caldavmail.domain.VaultConflictResolution
import de.teltedex.caldavmail.domain.VaultPreference
import de.teltedex.caldavmail.domain.VaultSyncConflict
import de.teltedex.caldavmail.domain.contactTimeZone
import de.teltedex.caldavmail.domain.currentMorgaEpochMillis
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.morgaCloudSessionChanges
import de.teltedex.caldavmail.domain.vaultPreferenceRevision
import de.teltedex.caldavmail.domain.vaultSyncRequests
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

@Composable
internal fun AutomaticVaultSync(
    active: Boolean,
    controller: MorgaCloudController,
    diagnostics: DiagnosticService,
    onApplied: (MorgaVaultSnapshot) -> Unit,
) {
    // The sync collector outlives recompositions, so it reads the newest callback through this
    // holder rather than restarting when the caller passes a new lambda.
    val latestOnApplied by rememberUpdatedState(onApplied)
    // Counter that restarts the notice timer on every new notice.
    var notice by remember { mutableIntStateOf(0) }
    // This flag is separate from the counter because the counter only keys the hide timer, while
    // this flag decides whether the popup is composed.
    var showNotice by remember { mutableStateOf(false) }
    // This is the conflict currently on screen; null hides the dialog.
    var conflict by remember { mutableStateOf<VaultSyncConflict?>(null) }
    // A dismissal hides only one key and revision pair. If ("preference:x", 7) was dismissed, a
    // later sync reporting revision 7 is suppressed, but revision 8 of the same key shows again.
    var dismissedConflict by remember { mutableStateOf<Pair<String, Long>?>(null) }
    // The map is not Compose state, so writing to it never recomposes. A later choice for the same
    // key replaces the earlier one, and each sync gets a copy taken at call time.
    val decisions = remember { mutableMapOf<String, VaultConflictResolution>() }
    var syncedUser by remember { mutableStateOf<String?>(null) }
    // A change in focus recomposes and rekeys the effect below, so a request is emitted only when
    // active and focused become true together.
    val workspaceFocused = LocalWindowInfo.current.isWindowFocused

    LaunchedEffect(active, workspaceFocused) {
        // Request a sync whenever the active window gains focus.
        if (active && workspaceFocused) vaultSyncRequests.tryEmit(Unit)
    }

    // A change of active or controller cancels the running collection; while inactive nothing
    // syncs at all.
    LaunchedEffect(active, controller) {
        if (!active) return@LaunchedEffect
        // The first emit comes before any delay, so a sync runs as soon as the effect starts.
        val periodic = flow {
            while (true) {
                emit(Unit)
                delay(45_000)
            }
        }
        // collectAsState below shows the session flow holds a current value; drop(1) skips it so
        // only real session changes trigger. conflate collapses triggers that arrive during a slow
        // sync into one pending run.
        val updates =
            merge(
                    periodic,
                    vaultSyncRequests,
                    morgaCloudSessionChanges.drop(1).map { },
                )
                .conflate()
        updates.collect {
            // runCatching would swallow cancellation, so it is rethrown to let the effect stop.
            // Any other failure is logged and that trigger is skipped, and the next trigger tries
            // again.
            val result =
                runCatching { controller.syncVault(decisions.toMap()) }
                    .onFailure { if (it is CancellationException) throw it }
                    .onFailure { diagnostics.error("vault-sync", it) }
                    .getOrNull() ?: return@collect
            if (result.userId != syncedUser) {
                // Decisions made for one user must not carry over to the next.
                decisions.clear()
                dismissedConflict = null
                conflict = null
                syncedUser = result.userId
            }
            // The conflict is replaced on every successful sync, so an item the controller no
            // longer reports disappears from the screen.
            conflict = result.conflict?.takeIf { dismissedConflict != (it.key to it.revision) }
            // A non-null snapshot bumps the counter, which restarts the hide timer even while a
            // notice is already showing.
            result.snapshot?.let { snapshot ->
                latestOnApplied(snapshot)
                showNotice = true
                notice++
            }
        }
    }

    // Hides the notice a while after each new revision.
    LaunchedEffect(notice) {
        // Each new counter value cancels the pending delay and starts another, so the notice hides
        // 4.5 s after the last update. On the first run the flag is still false and nothing waits.
        if (showNotice) {
            delay(4_500)
            showNotice = false
        }
    }

    if (active && showNotice) {
        Popup(alignment = Alignment.BottomCenter) {
            Snacky(modifier = Modifier.padding(bottom = 24.dp).testTag("vault-sync-notice")) {
                Snack { Text(tr("sync.vault_updated")) }
            }
        }
    }

    // Asks which side wins when the device and the vault disagree on an item.
    if (active) {
        val value = conflict
        if (value != null) {
            // Labels of preference items are translation keys; other labels are shown as given.
            val name = value.label?.let { if (value.key.startsWith("preference:")) tr(it) else it }
            AlertDialog(
                onDismissRequest = {
                    // Dismissing makes no choice; it only hides this revision
                    // of the conflict.
                    dismissedConflict = value.key to value.revision
                    conflict = null
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            decisions[value.key] =
                                VaultConflictResolution(
                                    value.key,
                                    value.revision,
                                    VaultConflictChoice.DEVICE,
                                )
                            conflict = null
                            // Request a sync right away so the choice is applied.
                            vaultSyncRequests.tryEmit(Unit)
                        }
                    ) { Text(tr("settings.time_zone_use_mine")) }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            decisions[value.key] =
                                VaultConflictResolution(
                                    value.key,
                                    value.revision,
                                    VaultConflictChoice.VAULT,
                                )
                            conflict = null
                            // Request a sync right away so the choice is applied.
                            vaultSyncRequests.tryEmit(Unit)
                        }
                    ) { Text(tr("settings.time_zone_keep_vault")) }
                },
                title = { Text(tr("settings.time_zone_conflict")) },
                text = {
                    // Time zone conflicts name both zones; other items use a
                    // generic text.
                    val local = value.deviceTimeZone
                    val remote = value.vaultTimeZone
                    if (local != null && remote != null) {
                        val language = LocalMorgaI18n.current.language.code
                        val now = currentMorgaEpochMillis()
                        // If contactTimeZone yields nothing for an id, the raw id is shown instead
                        // of "label · id".
                        fun displayZone(id: String) =
                            contactTimeZone(id, language, now)?.let { "${it.label} · ${it.id}" } ?: id
                        Text(
                            tr(
                                "settings.user_time_zone_conflict",
                                "local" to displayZone(local),
                                "remote" to displayZone(remote),
                            )
                        )
                    } else if (name == null) {
                        // Without a label the item cannot be named, so a fixed text is used.
                        Text(tr("cloud.vault_conflict_legacy"))
                    } else {
                        Text(tr("cloud.vault_conflict_item", "name" to name))
                    }
                },
            )
        }
    }
}

// Shows whether a preference is kept on this device only; the state is read
// from the controller's local vault preferences.
@Composable
fun VaultLocalPreference(key: VaultPreference, label: String? = null) {
    // The controller is created once per composition of this item.
    val controller = remember { defaultMorgaCloudController() }
    val revision by vaultPreferenceRevision.collectAsState()
    val session by morgaCloudSessionChanges.collectAsState()
    // The value is keyed by the preference, so switching keys resets it to null until it is read
    // again.
    var deviceOnly by remember(key) { mutableStateOf<Boolean?>(null) }
    var failed by remember(key) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(revision, session, key) {
        // If the controller returns null, deviceOnly stays null and the item stays hidden.
        deviceOnly = controller.localVaultPreferences()?.contains(key)
    }

    // Nothing is shown until the local preferences have been read.
    val checked = deviceOnly ?: return
    val localLabel = tr("cloud.vault_device_only")

    // The switch sits at the trailing edge, next to its short label.
    Column(Modifier.fillMaxWidth()) {
        label?.let { Text(it) }
        if (failed) {
            Text(
                tr("cloud.vault_device_only_failed"),
                color = MaterialTheme.colorScheme.error,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = localLabel,
                style = MaterialTheme.typography.labelSmall,
            )
            Switch(
                checked = checked,
                onCheckedChange = { enabled ->
                    scope.launch {
                        // Clearing the error first means a retry that succeeds removes the old
                        // message.
                        failed = false
                        val saved = runCatching { controller.setLocalVaultPreference(key, enabled) }.isSuccess
                        // On success the switch follows the new value at once without waiting for
                        // a reread. On failure it keeps the old value and the error text appears.
                        if (saved) deviceOnly = enabled else failed = true
                    }
                },
                modifier = Modifier.semantics { contentDescription = localLabel },
            )
        }
    }
}
