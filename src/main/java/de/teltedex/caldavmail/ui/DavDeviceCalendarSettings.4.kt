/*
 * Renders the controls for linking a device calendar, driven entirely by the passed binding,
 * readiness and busy flags, with user actions forwarded to the caller's lambdas. With no binding
 * yet, the user picks a direction by radio button; once a binding exists, its stored direction is
 * shown as text and its phase decides which action button appears. A progress bar and the error
 * texts come last.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.DavDevicePhase
import de.teltedex.caldavmail.domain.davCalendarUnfinishedContainerCreation

// Lays out the device's enable switch, direction choice, action buttons,
// progress bar and problem list.
@Composable
fun DavDeviceCalendarControls(
    binding: DavDeviceBinding?,
    direction: DavDeviceDirection,
    ready: Boolean,
    busy: Boolean,
    problems: List<String>,
    onDirection: (DavDeviceDirection) -> Unit,
    onToggle: (Boolean) -> Unit,
    onSync: () -> Unit,
    onResume: () -> Unit,
    directionActions: @Composable () -> Unit = {},
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The switch shows on only for a binding that is not DETACHED, so both a null binding and
        // a detached one show off.
        val enabled = binding != null && binding.phase != DavDevicePhase.DETACHED
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(tr("dav_device.enable"), modifier = Modifier.weight(1f))
            // A null binding passes the phase check because null is not DETACHED, so enabling is
            // allowed when ready and not busy, while a detached binding can never be toggled here.
            Switch(
                checked = enabled,
                onCheckedChange = onToggle,
                enabled = ready && !busy && binding?.phase != DavDevicePhase.DETACHED,
            )
        }
        if (binding == null) {
            Text(tr("dav_device.direction"), style = MaterialTheme.typography.labelLarge)
            DavDeviceDirection.entries.forEach { value ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = direction == value, onClick = { onDirection(value) }, enabled = ready && !busy)
                    Text(tr(davDeviceDirectionLabel(value)), style = MaterialTheme.typography.bodySmall)
                }
            }
        } else {
            Text(tr(davDeviceDirectionLabel(binding.direction)), style = MaterialTheme.typography.bodySmall)
            // ACTIVE offers an immediate sync, SWITCHING offers no button, and every other phase
            // except DETACHED offers resume.
            when (binding.phase) {
                DavDevicePhase.DETACHED -> Text(tr("dav_device.detached"), style = MaterialTheme.typography.bodySmall)
                DavDevicePhase.ACTIVE -> TextButton(onClick = onSync, enabled = !busy) { Text(tr("dav_device.sync_now")) }
                DavDevicePhase.SWITCHING -> Unit
                else -> TextButton(onClick = onResume, enabled = !busy) { Text(tr("dav_device.resume")) }
            }
            // This warning is shown alongside whatever the phase branch rendered, not instead of
            // it.
            if (davCalendarUnfinishedContainerCreation(binding)) {
                Text(tr("dav_device.reconnect_partial_creation"), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // The caller's extra content is only composed once a binding exists.
            directionActions()
        }
        // Because && binds tighter than ||, the bar shows whenever busy, or when not ready and no
        // problem is listed; for example, ready=false, busy=false and one problem shows no bar.
        if (!ready && problems.isEmpty() || busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // distinct drops repeated problem keys before translation, so each message appears once.
        problems.distinct().forEach { Text(tr(it), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
}
