/*
 * Keeps a Compose state holding the switcher's visibility, loads it once from a PreferencesStore
 * and writes later changes back. The state stays null until the load finishes. After that,
 * snapshotFlow watches it, and each non-null value that differs from the last one saved is stored
 * as text. Load and save errors go to the caller's callbacks.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow

import de.teltedex.caldavmail.domain.PreferencesStore

import java.util.concurrent.CancellationException

/**
 * Store key whose value is the visibility as "true" or "false" text.
 */
const val MobileSwitcherVisibilityKey = "mobile-floating-workspace-switcher"

@Composable
fun rememberMobileSwitcherVisibility(
    store: PreferencesStore,
    onLoadFailure: (Exception) -> Unit = {},
    onSaveFailure: (Exception) -> Unit = {},
): MutableState<Boolean?> {
    val visible = remember { mutableStateOf<Boolean?>(null) }
    // The effect is keyed only on store, so these wrappers let it call the latest callbacks
    // without restarting.
    val loadFailure = rememberUpdatedState(onLoadFailure)
    val saveFailure = rememberUpdatedState(onSaveFailure)
    LaunchedEffect(store) {
        // Visible unless explicitly stored as "false"; also visible when loading fails.
        val saved =
            try {
                store.loadUiValue(MobileSwitcherVisibilityKey) != "false"
            } catch (error: CancellationException) {
                // Rethrown so cancellation ends the effect rather than being reported as a load
                // failure.
                throw error
            } catch (error: Exception) {
                loadFailure.value(error)
                true
            }
        // If the caller already set a value before loading finished, that value wins over the
        // stored one.
        if (visible.value == null) visible.value = saved
        var lastSaved = saved
        snapshotFlow { visible.value }
            .collect { value ->
                if (value != null && value != lastSaved) {
                    try {
                        store.saveUiValue(MobileSwitcherVisibilityKey, value.toString())
                        // Advances only after a successful write: if saving true fails, lastSaved
                        // stays false.
                        lastSaved = value
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        saveFailure.value(error)
                    }
                }
            }
    }
    // Callers read null as still loading.
    return visible
}
