package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarRuntime
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.defaultPreferencesStore

/** "Sync now" for one binding: with calendar access the runtime runs it at once, past its cadence. */
internal fun runBindingAction(
    runtime: DavDeviceCalendarRuntime,
    binding: DavDeviceBinding,
    containers: DavDeviceContainers,
    failure: MutableState<String?>,
): suspend () -> Unit = {
    if (permission(containers)) {
        runtime.run(defaultPreferencesStore().load(), force = true, bindingId = binding.id)
    } else {
        failure.value = "dav_device.permission"
    }
}
