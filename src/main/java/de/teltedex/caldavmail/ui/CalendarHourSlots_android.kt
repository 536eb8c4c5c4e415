/*
 * Works out whether each hour slot should be exposed on its own, and keeps that answer current as
 * Android accessibility settings change. The composable seeds Compose state from the system
 * AccessibilityManager. A DisposableEffect then registers accessibility-state and
 * touch-exploration listeners, plus a services listener on API 33+, and each reruns the same check
 * into that state. The effect removes all of them when disposed or when the manager changes.
 * Keyboard input mode also forces the result to true.
 */
package de.teltedex.caldavmail.ui

import android.accessibilityservice.AccessibilityServiceInfo
import android.os.Build
import android.view.accessibility.AccessibilityManager
import androidx.annotation.RequiresApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInputModeManager

/**
 * Case order matters: touch exploration counts even before the enabled check. Below API 33, any
 * enabled service counts. From API 33, only an enabled service that can retrieve window content
 * counts.
 */
private fun needsHourNodes(manager: AccessibilityManager): Boolean = when {
    manager.isTouchExplorationEnabled -> true
    !manager.isEnabled -> false
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> true
    else -> manager
        .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
        .any { (it.capabilities and AccessibilityServiceInfo.CAPABILITY_CAN_RETRIEVE_WINDOW_CONTENT) != 0 }
}

@Composable
fun calendarNeedsIndividualHourSlots(): Boolean {
    // If no manager is returned, the value stays true and nothing is observed.
    val manager = LocalContext.current.getSystemService(AccessibilityManager::class.java)
    val needsNodes = remember(manager) {
        mutableStateOf(if (manager != null) needsHourNodes(manager) else true)
    }
    DisposableEffect(manager) {
        // The effect must return a DisposableEffectResult, so a no-op one stands in when there is
        // nothing to unregister.
        if (manager == null) return@DisposableEffect object : DisposableEffectResult {
            override fun dispose() = Unit
        }
        val accessibility = AccessibilityManager.AccessibilityStateChangeListener {
            needsNodes.value = needsHourNodes(manager)
        }
        val touch = AccessibilityManager.TouchExplorationStateChangeListener {
            needsNodes.value = needsHourNodes(manager)
        }
        manager.addAccessibilityStateChangeListener(accessibility)
        manager.addTouchExplorationStateChangeListener(touch)
        val stopObservingServices =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Gives back a lambda that unregisters this listener, or null below API 33.
                observeHourSlotServices(manager) { needsNodes.value = needsHourNodes(manager) }
            } else null
        // Rechecks after registering, so a change made before the listeners existed is still
        // caught.
        needsNodes.value = needsHourNodes(manager)
        object : DisposableEffectResult {
            override fun dispose() {
                stopObservingServices?.invoke()
                manager.removeAccessibilityStateChangeListener(accessibility)
                manager.removeTouchExplorationStateChangeListener(touch)
            }
        }
    }
    // Keyboard input needs the slots whatever the accessibility state.
    return needsNodes.value || LocalInputModeManager.current.inputMode == InputMode.Keyboard
}

/**
 * The returned closure removes the same listener instance that was added.
 */
@RequiresApi(Build.VERSION_CODES.TIRAMISU)
private fun observeHourSlotServices(
    manager: AccessibilityManager,
    onChanged: () -> Unit,
): () -> Unit {
    val listener = AccessibilityManager.AccessibilityServicesStateChangeListener { onChanged() }
    manager.addAccessibilityServicesStateChangeListener(listener)
    return { manager.removeAccessibilityServicesStateChangeListener(listener) }
}
