/*
 * Shows the user's own time zone and lets them confirm or change it. The settings section reloads
 * the preference from the store whenever `userTimeZoneChanges` emits a new value, shows a one-line
 * summary, and opens the dialog. Onboarding opens the same dialog on its own while the zone is
 * unconfirmed or cannot be resolved. The dialog loads the zone list off the main thread and
 * preselects a zone. On confirm it writes a confirmed copy through `saveIfUnchanged` and then
 * closes.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.ContactTimeZoneChoice
import de.teltedex.caldavmail.domain.UserTimeZoneSetting
import de.teltedex.caldavmail.domain.contactTimeZone
import de.teltedex.caldavmail.domain.currentMorgaEpochMillis
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.detectedUserTimeZoneId
import de.teltedex.caldavmail.domain.isConfirmed
import de.teltedex.caldavmail.domain.userTimeZoneChanges
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Status checks run in a fixed order: unreadable, then unconfirmed, then an id that
 * `contactTimeZone` cannot resolve. Only a confirmed, resolvable zone shows label · id · offset.
 * The lookup is remembered per setting and language, so its offset is computed once for that key
 * and does not refresh as time passes.
 */
@Composable
fun UserTimeZoneSummary(setting: UserTimeZoneSetting) {
    val language = LocalMorgaI18n.current.language.code
    val selected = remember(setting, language) {
        contactTimeZone(setting.id, language, currentMorgaEpochMillis())
    }
    Text(
        when {
            setting.unreadable -> tr("settings.user_time_zone_unreadable")
            !setting.isConfirmed() -> tr("settings.user_time_zone_unconfirmed")
            selected == null -> tr("settings.user_time_zone_unavailable", "id" to setting.id)
            else -> "${selected.label} · ${selected.id} · ${selected.offset}"
        },
        style = MaterialTheme.typography.bodySmall
    )
}

@Composable
fun UserTimeZoneSettings() {
    val store = remember { defaultPreferencesStore() }
    val revision by userTimeZoneChanges.collectAsState()
    var setting by remember { mutableStateOf<UserTimeZoneSetting?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var choosing by remember { mutableStateOf(false) }
    // Runs again each time the revision changes and clears any earlier error once a load succeeds.
    // Cancellation is rethrown, so leaving the composition or a newer revision stops the load
    // without showing it as an error.
    LaunchedEffect(revision) {
        try {
            setting = store.load().userTimeZone
            error = null
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            error = safeUiError(exception)
        }
    }
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(tr("settings.user_time_zone"), style = MaterialTheme.typography.titleMedium)
        Text(tr("settings.user_time_zone_help"), style = MaterialTheme.typography.bodySmall)
        // If a later reload fails, the previously loaded setting stays on screen together with the
        // error. The progress bar shows only before the first load, and only while no error is
        // set.
        if (setting != null) {
            UserTimeZoneSummary(requireNotNull(setting))
        } else if (error == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        // Enabled only for a loaded, readable setting. The label reads "change" once the setting
        // is confirmed and "setup" otherwise.
        OutlinedButton(
            onClick = { choosing = true },
            enabled = setting != null && setting?.unreadable == false
        ) {
            Text(
                tr(
                    if (setting?.isConfirmed() == true) "settings.user_time_zone_change"
                    else "settings.user_time_zone_setup"
                )
            )
        }
    }
    // The dialog gets the setting that was current when it opened. Its dismiss callback only
    // resets `choosing`.
    if (choosing) setting?.let {
        UserTimeZoneDialog(it) { choosing = false }
    }
}

/**
 * Availability is checked with the fixed language "en" because only the null result matters here.
 * `dismissed` lives only in this composition, so closing the dialog hides it until this composable
 * leaves the composition. Nothing appears before the caller passes `ready`.
 */
@Composable
fun UserTimeZoneOnboarding(setting: UserTimeZoneSetting, ready: Boolean) {
    var dismissed by remember { mutableStateOf(false) }
    val available = remember(setting) {
        contactTimeZone(setting.id, "en", currentMorgaEpochMillis()) != null
    }
    if (ready && !dismissed && !setting.unreadable &&
        (!setting.isConfirmed() || !available)
    ) {
        UserTimeZoneDialog(setting) { dismissed = true }
    }
}

@Composable
fun UserTimeZoneSelectionContent(
    setting: UserTimeZoneSetting,
    selectedId: String,
    zones: List<ContactTimeZoneChoice>?,
    query: String,
    onQuery: (String) -> Unit,
    enabled: Boolean,
    onSelect: (String) -> Unit
) {
    val language = LocalMorgaI18n.current.language.code
    // Detection is remembered for the life of this content and may be null, in which case no
    // device button appears.
    val proposal = remember { detectedUserTimeZoneId() }
    val selected = remember(selectedId, language) {
        contactTimeZone(selectedId, language, currentMorgaEpochMillis())
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(tr("settings.user_time_zone_help"))
        // The hint about the device zone appears only while the setting is still unconfirmed.
        if (!setting.isConfirmed()) {
            Text(
                tr(
                    if (proposal == null) "settings.user_time_zone_no_device"
                    else "settings.user_time_zone_device_proposal"
                ),
                style = MaterialTheme.typography.bodySmall
            )
        }
        // A blank id means nothing is selected yet, so no line is shown. Otherwise the line shows
        // the resolved zone or the unavailable message with the raw id.
        if (selectedId.isNotBlank()) {
            Text(
                selected?.let { "${it.label} · ${it.id} · ${it.offset}" }
                    ?: tr("settings.user_time_zone_unavailable", "id" to selectedId),
                style = MaterialTheme.typography.bodySmall
            )
        }
        proposal?.let { detected ->
            TextButton(
                onClick = { onSelect(detected) },
                enabled = enabled
            ) { Text(tr("settings.user_time_zone_use_device", "id" to detected)) }
        }
        // Choosing an entry from the list passes only its id to `onSelect`, the same path the
        // device button uses.
        ContactTimeZoneChoices(
            zones,
            query,
            onQuery,
            enabled,
            "settings.user_time_zone_picker_help"
        ) { onSelect(it.id) }
    }
}

@Composable
fun UserTimeZoneDialogContent(
    setting: UserTimeZoneSetting,
    selectedId: String,
    zones: List<ContactTimeZoneChoice>?,
    query: String,
    onQuery: (String) -> Unit,
    enabled: Boolean,
    error: String?,
    onSelect: (String) -> Unit
) {
    // Caps the height at 520dp and scrolls, so a long zone list does not push the buttons off the
    // dialog.
    Column(
        Modifier
            .heightIn(max = 520.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        UserTimeZoneSelectionContent(setting, selectedId, zones, query, onQuery, enabled, onSelect)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // `enabled` is false only while a save is running, so the bar marks that save.
        if (!enabled) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

@Composable
private fun UserTimeZoneDialog(setting: UserTimeZoneSetting, onDismiss: () -> Unit) {
    val language = LocalMorgaI18n.current.language.code
    val i18n = LocalMorgaI18n.current
    val scope = rememberCoroutineScope()
    val store = remember { defaultPreferencesStore() }
    // Fixed when the dialog opens, so the zone list and the selected zone's offset are computed
    // for the same instant.
    val now = remember { currentMorgaEpochMillis() }
    // Starts from the confirmed id. For an unconfirmed setting it uses the device-detected id, and
    // otherwise it uses an empty string. Confirm stays disabled until `contactTimeZone` resolves
    // the selection. The value resets if a different setting is passed in.
    var selectedId by remember(setting) {
        mutableStateOf(
            (if (setting.isConfirmed()) setting.id else null)
                ?: detectedUserTimeZoneId()
                ?: ""
        )
    }
    var query by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Stays null until the list is built on the Default dispatcher, and builds it again when the
    // language changes.
    val zones by produceState<List<ContactTimeZoneChoice>?>(null, language) {
        value = withContext(Dispatchers.Default) { loadContactTimeZones(language, now) }
    }
    val selected = remember(selectedId, language) {
        contactTimeZone(selectedId, language, now)
    }
    // Outside taps and back presses are ignored while saving. Confirm also needs a resolvable
    // selection and a readable setting.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    busy = true
                    error = null
                    scope.launch {
                        try {
                            // Reloads the store and replaces only userTimeZone, so other
                            // preferences saved since this dialog opened are kept rather than
                            // overwritten with an older copy. Only saveIfUnchanged writes the
                            // zone; a change made meanwhile fails this save.
                            val current = store.load()
                            // When `saveIfUnchanged` returns false, `check` throws and the generic
                            // catch shows that as an error, so the dialog stays open. Fields other
                            // than `id` and `confirmed` come from the setting the dialog was
                            // opened with.
                            check(store.saveIfUnchanged(
                                current, current.copy(
                                    userTimeZone = setting.copy(
                                        id = selectedId,
                                        confirmed = true,
                                    )
                                )
                            ))
                            onDismiss()
                        } catch (exception: CancellationException) {
                            throw exception
                        } catch (exception: Exception) {
                            error = exception.safeUiError { key, values ->
                                i18n.text(key, values)
                            }
                        } finally {
                            // Runs after `onDismiss` as well, so `busy` never stays set once the
                            // save finishes or fails.
                            busy = false
                        }
                    }
                },
                enabled = !busy && selected != null && !setting.unreadable
            ) { Text(tr("settings.user_time_zone_confirm")) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) {
                // Cancel closes the dialog without saving, and it is disabled while a save is
                // running.
                Text(tr("calendar.cancel"))
            }
        },
        title = { Text(tr("settings.user_time_zone_dialog_title")) },
        text = {
            UserTimeZoneDialogContent(
                setting,
                selectedId,
                zones,
                query,
                { query = it },
                !busy,
                error,
                { selectedId = it }
            )
        }
    )
}
