/*
 * Shows a reconnect settings entry for each detached or reconnecting device binding of one
 * calendar. It takes this device's key from the container store, lists that device's bindings,
 * keeps calendar bindings whose collection matches the calendar URL, and renders each with the
 * busy flag and callback passed through.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceKind
import de.teltedex.caldavmail.domain.DavDevicePhase
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.defaultDavDeviceBindings
import de.teltedex.caldavmail.domain.defaultDavDeviceContainers

// Lists the device bindings of one calendar that are detached or in a reconnect transition,
// reloading them whenever the stored bindings change.
@Composable
internal fun DavDeviceCalendarDetachedSettings(
    account: AccountDraft,
    calendar: CalendarCollection,
    busy: Boolean = false,
    onBusy: (Boolean) -> Unit = {},
) {
    val containers = remember { defaultDavDeviceContainers() }
    // Without a device key nothing is rendered.
    val deviceId = containers.deviceKey ?: return
    val bindings = remember { defaultDavDeviceBindings() }
    val changes by bindings.changes.collectAsState()
    // Keyed on account and calendar, so switching either resets rows to empty instead of showing
    // the previous calendar's bindings until reload.
    var rows by remember(accountKey(account), calendar.url) {
        mutableStateOf<List<DavDeviceBinding>>(emptyList())
    }
    // Having changes as a key reruns the query each time the binding store emits.
    LaunchedEffect(accountKey(account), calendar.url, changes) {
        rows = bindings.list(deviceId)
            .filter { binding ->
                binding.source.kind == DavDeviceKind.CALENDAR &&
                    binding.source.collectionId == calendar.url &&
                    (binding.phase == DavDevicePhase.DETACHED ||
                        davDeviceCalendarReconnectTransition(binding))
            }
    }
    rows.forEach { binding ->
        key(binding.id) {
            DavDeviceCalendarReconnectSettings(
                binding = binding,
                parentBusy = busy,
                onBusy = onBusy,
            )
        }
    }
}
