package de.teltedex.caldavmail.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

/**
 * What a bound calendar offers below its switch: device changes the server did not take, kept for
 * review, and the sync direction. Both ask for calendar access before they touch the device.
 */
@Composable
internal fun DavDeviceCalendarOriginals(
    binding: DavDeviceBinding?,
    bindings: EncryptedDavDeviceBindings,
    device: String,
    originals: CalendarOriginalDocuments,
    containers: DavDeviceContainers,
    busy: Boolean,
    onAction: (suspend () -> Unit) -> Unit,
) {
    if (binding == null) return
    var problems by remember(binding.id) { mutableStateOf(emptyList<String>()) }
    val permission: suspend () -> Boolean = { calendarPermission(containers) }
    DavDeviceCalendarKeepSettings(binding, bindings, device, originals, busy, onAction, permission) { problems = it }
    DavDeviceCalendarDirectionSettings(binding, bindings, device, originals, busy, onAction, permission) { problems = it }
    problems.forEach { Text(tr(it), color = MaterialTheme.colorScheme.error) }
}
