/*
 * Starts the calendar runtime for one binding after a permission check; a refusal records the
 * permission failure key and returns before anything loads.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarRuntime
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.defaultPreferencesStore

private suspend fun runDavDevice(
    runtime: DavDeviceCalendarRuntime,
    binding: DavDeviceBinding,
    containers: DavDeviceContainers,
    failure: MutableState<String?>,
    permission: suspend (DavDeviceContainers) -> Boolean,
) {
    if (!permission(containers)) {
        failure.value = "dav_device.permission"
        return
    }
    // Preferences are loaded only once permission is granted, then passed with the fixed true flag
    // and the binding id to run.
    val store = defaultPreferencesStore()
    runtime.run(
        store.load(),
        true,
        binding.id,
    )
}
