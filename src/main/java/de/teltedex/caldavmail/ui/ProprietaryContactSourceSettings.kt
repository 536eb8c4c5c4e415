/*
 * Shows one checkbox per ProprietaryContactSource and keeps the checked set in the preferences
 * store under "android-proprietary-contact-sources". The set is loaded once, then each toggle
 * saves it as comma-joined setting ids. The busy flag disables every checkbox while a load or save
 * runs, and hasError shows a message after either one fails.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import de.teltedex.caldavmail.domain.ProprietaryContactSource
import de.teltedex.caldavmail.domain.decodeProprietaryContactSources
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
internal fun ProprietaryContactSourceSettings() {
    // Remembering the store gives LaunchedEffect a stable key, so the load runs once and does not
    // restart on each recomposition.
    val store = remember { defaultPreferencesStore() }
    val scope = rememberCoroutineScope()
    var enabled by remember { mutableStateOf(setOf<ProprietaryContactSource>()) }
    // Starts true so the checkboxes stay disabled until the first load finishes.
    var busy by remember { mutableStateOf(true) }
    var hasError by remember { mutableStateOf(false) }
    LaunchedEffect(store) {
        try {
            enabled = decodeProprietaryContactSources(
                store.loadUiValue(
                    "android-proprietary-contact-sources"
                )
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that leaving the screen stops the load instead of
            // showing the error text.
            throw error
        } catch (_: Exception) {
            hasError = true
        } finally {
            // Runs after success, failure or cancellation, so the boxes are never left disabled.
            busy = false
        }
    }
    Column {
        Text(
            text = tr("contacts.proprietary_sources_help"),
            style = MaterialTheme.typography.bodySmall,
        )
        // Dividers go only between rows, so three sources give two dividers.
        ProprietaryContactSource.entries.forEachIndexed { index, source ->
            if (index > 0) {
                SettingsItemDivider()
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = source in enabled,
                    enabled = !busy,
                    onCheckedChange = { requested ->
                        val next = if (requested) {
                            enabled + source
                        } else {
                            enabled - source
                        }
                        busy = true
                        hasError = false
                        scope.launch {
                            try {
                                store.saveUiValue(
                                    "android-proprietary-contact-sources",
                                    next.joinToString(",") { it.settingId },
                                )
                                // The set changes only after the save returns, so a failed save
                                // leaves the boxes as they were.
                                enabled = next
                            } catch (error: CancellationException) {
                                throw error
                            } catch (_: Exception) {
                                hasError = true
                            } finally {
                                busy = false
                            }
                        }
                    },
                )
                Text(text = source.label)
            }
        }
        // Stays visible until the next toggle clears hasError.
        if (hasError) {
            Text(
                text = tr("contacts.proprietary_sources_error"),
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
