/*
 * Checks permission, then reads the binding's calendar source identity and publishes the
 * directions it permits into Compose state, preselecting a change target.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.DavDeviceDirection

internal suspend fun loadAllowedDirections(
    onPermission: suspend () -> Boolean,
    source: DavDeviceCalendarSourceReader,
    binding: DavDeviceBinding,
    dialogFailure: MutableState<String?>,
    allowed: MutableState<Set<DavDeviceDirection>?>,
    target: MutableState<DavDeviceDirection?>,
) {
    // On denial, allowed and target keep their earlier values and the source is never read.
    if (!onPermission()) {
        dialogFailure.value = "dav_device.permission"
        return
    }
    val identity = source.identity(binding.id, binding.generation)
    identity.revalidate()
    // toSet keeps the enum's declaration order, so the preselection below takes the earliest
    // permitted entry, and an empty set leaves target unchanged.
    val options = DavDeviceDirection.entries.filter(identity::permits).toSet()
    allowed.value = options
    // Preselect the first permitted direction that differs from the current one
    options.firstOrNull { it != binding.direction }?.let { target.value = it }
}
