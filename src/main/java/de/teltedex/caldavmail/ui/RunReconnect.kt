package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DavDeviceContainers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs one reconnect step at a time: the screen and its parent are busy meanwhile, the step needs
 * calendar access, and whatever stops it shows as the failure label.
 */
internal fun runReconnect(
    busy: Boolean,
    onBusy: (Boolean) -> Unit,
    scope: CoroutineScope,
    workingState: MutableState<Boolean>,
    failureState: MutableState<String?>,
    containers: DavDeviceContainers,
    action: suspend () -> Unit,
) {
    if (busy) return
    workingState.value = true
    onBusy(true)
    failureState.value = null
    scope.launch {
        try {
            if (calendarPermission(containers)) action() else failureState.value = "dav_device.permission"
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            failureState.value = davDeviceDirectionFailureLabel(error)
        } finally {
            workingState.value = false
            onBusy(false)
        }
    }
}
