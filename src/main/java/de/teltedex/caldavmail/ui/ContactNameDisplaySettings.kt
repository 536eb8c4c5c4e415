/*
 * Shows and edits how contact names are displayed: the name order and whether additions are shown.
 * rememberContactNameDisplay loads the stored ContactNameDisplay from the default preferences
 * store and loads it again each time contactNameDisplayRevision emits a new value.
 * ContactNameDisplaySettings passes that value to the stateless ContactNameDisplayControls. Each
 * edit comes back as a full copy of the value, which is saved on a coroutine while the controls
 * are disabled. Because display comes only from that load, an edit shows on screen only after the
 * revision changes and the new load finishes.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.ContactNameDisplay
import de.teltedex.caldavmail.domain.ContactNameOrder
import de.teltedex.caldavmail.domain.contactNameDisplayRevision
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.loadContactNameDisplay
import de.teltedex.caldavmail.domain.saveContactNameDisplay

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun rememberContactNameDisplay(): ContactNameDisplay {
    val revision by contactNameDisplayRevision.collectAsState()
    // produceState restarts its producer only when revision changes, and each restart does a fresh
    // load. Until the first load finishes, callers see the ContactNameDisplay() defaults.
    return produceState(ContactNameDisplay(), revision) {
        value = defaultPreferencesStore().loadContactNameDisplay()
    }.value
}

@Composable
fun ContactNameDisplaySettings() {
    val display = rememberContactNameDisplay()
    val scope = rememberCoroutineScope()
    // busy is true from the moment an edit is made until the save coroutine ends. It feeds enabled
    // = !busy on the controls.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    ContactNameDisplayControls(
        display = display,
        enabled = !busy,
        onChange = { next ->
            busy = true
            scope.launch {
                // The save runs in the composition's scope, so it is cancelled if this composable
                // leaves the screen.
                try {
                    defaultPreferencesStore().saveContactNameDisplay(next)
                    // A successful save clears any message left by an earlier failure.
                    error = null
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that leaving the screen is not reported as a
                    // save error.
                    throw e
                } catch (e: Exception) {
                    // Any other failure is turned into display text by safeUiError rather than
                    // shown raw.
                    error = safeUiError(e)
                } finally {
                    // Runs on success, failure and cancellation alike, so the controls are enabled
                    // again in every case.
                    busy = false
                }
            }
        },
    )

    // Shown below the controls; a null error hides it.
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

@Composable
fun ContactNameDisplayControls(
    display: ContactNameDisplay,
    enabled: Boolean,
    onChange: (ContactNameDisplay) -> Unit,
) {
    // Every ContactNameOrder entry gets its own menu item, in declaration order.
    val orderOptions = ContactNameOrder.entries
    var dropdownExpanded by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(tr("contacts.name_display"), style = MaterialTheme.typography.titleSmall)
        Box {
            OutlinedButton(onClick = { dropdownExpanded = true }, enabled = enabled) {
                // The label picks "contacts.given_family" for GIVEN_FAMILY and
                // "contacts.family_given" for any other order.
                Text(tr(if (display.order == ContactNameOrder.GIVEN_FAMILY) "contacts.given_family" else "contacts.family_given"))
            }
            SettingsDropdownMenu(
                expanded = dropdownExpanded,
                onDismissRequest = { dropdownExpanded = false },
                title = tr("contacts.name_display"),
            ) {
                orderOptions.forEach { order ->
                    DropdownMenuItem(
                        text = { Text(tr(if (order == ContactNameOrder.GIVEN_FAMILY) "contacts.given_family" else "contacts.family_given")) },
                        onClick = {
                            dropdownExpanded = false
                            onChange(display.copy(order = order))
                        },
                    )
                }
            }
        }
        HorizontalDivider(color = MorgaAppearance.line)
        val additionsText = tr("contacts.name_additions")
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label all the remaining width, which pushes the switch to the
            // row's end.
            Text(additionsText, modifier = Modifier.weight(1f))
            // The switch's contentDescription reuses the label text, so accessibility services
            // announce it by the same words.
            Switch(
                checked = display.additions,
                onCheckedChange = { onChange(display.copy(additions = it)) },
                modifier = Modifier.semantics { contentDescription = additionsText },
                enabled = enabled,
            )
        }
        Text(tr("contacts.name_display_help"), color = MorgaAppearance.muted, style = MaterialTheme.typography.bodySmall)
    }
}
