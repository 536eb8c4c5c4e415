/*
 * Shows an on/off switch for the stored preference "collect-mail-addresses", with a help text and
 * an optional error line below it. A LaunchedEffect loads the value once, and the switch stays
 * disabled until that load sets it. Toggling saves through a coroutine from the remembered scope.
 * The shown state changes only after the save succeeds. Load or save failures go into the error
 * state through safeUiError.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.defaultPreferencesStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun CollectedMailAddressSetting() {
    val preferences = remember { defaultPreferencesStore() }
    val scope = rememberCoroutineScope()
    // Null means not loaded yet; if the load throws, it stays null, so the switch remains
    // unchecked and disabled.
    val enabled = remember { mutableStateOf<Boolean?>(null) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // The Unit key runs this load once for as long as the composable stays in composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        try {
            // Any stored value other than exactly "true" reads as off.
            enabled.value = preferences.loadUiValue("collect-mail-addresses") == "true"
        } catch (cancelled: CancellationException) {
            // Cancellation must propagate instead of being shown as an error.
            throw cancelled
        } catch (expected: Exception) {
            error.value = safeUiError(expected)
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().widthIn(max = 760.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(tr("contacts.collect_sent"), modifier = Modifier.weight(1f))
            Switch(
                checked = enabled.value == true,
                enabled = enabled.value != null && !saving.value,
                onCheckedChange = { value ->
                    saving.value = true
                    error.value = null
                    scope.launch {
                        try {
                            preferences.saveUiValue("collect-mail-addresses", value.toString())
                            // Set only after a successful save; on failure the switch keeps
                            // showing the previous value.
                            enabled.value = value
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (expected: Exception) {
                            error.value = safeUiError(expected)
                        } finally {
                            // Runs on success, failure and cancellation alike, so the switch is
                            // never left disabled.
                            saving.value = false
                        }
                    }
                },
            )
        }
        Text(
            tr("contacts.collect_sent_help"),
            color = MorgaAppearance.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
}
