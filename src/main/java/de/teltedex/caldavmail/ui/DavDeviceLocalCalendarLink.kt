/*
 * Compose UI that shows and manages the tie between a calendar collection and a device-local
 * calendar container. DavDeviceCalendarListRefresh calls a refresh callback whenever the device
 * bindings change. DavDeviceLocalCalendarLink resolves the link state again whenever the calendar,
 * the accounts or the bindings revision change. It passes that state to
 * DavDeviceLocalCalendarOrigin for display. The verify and delete actions run in the composable's
 * coroutine scope and report back through shared busy, error and link state holders, and delete
 * first asks for confirmation in a dialog.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.DAV_DEVICE_CALENDAR_ACCOUNT_TYPE
import de.teltedex.caldavmail.domain.DavDeviceCalendarLocalLink
import de.teltedex.caldavmail.domain.DavDevicePhase
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.defaultDavDeviceBindings
import de.teltedex.caldavmail.domain.defaultDavDeviceContainers
import de.teltedex.caldavmail.domain.resolveDavDeviceCalendarLocalLink

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Collects binding revisions only while enabled and while containers are supported. drop(1) skips
 * the value the flow already holds when collection starts, so refresh runs only for later
 * revisions. collectLatest cancels a running calendarListChanged when a newer revision arrives.
 */
@Composable
internal fun DavDeviceCalendarListRefresh(
    enabled: Boolean,
    gateway: DeviceCalendarGateway,
    onRefresh: suspend (List<CalendarCollection>) -> Unit,
) {
    val containers = remember { defaultDavDeviceContainers() }
    val bindings = remember { defaultDavDeviceBindings() }
    // The effect is keyed only on enabled and gateway, so the latest onRefresh is read through
    // this holder rather than by restarting the collection.
    val refresh = rememberUpdatedState(onRefresh)
    LaunchedEffect(enabled, gateway) {
        if (enabled && containers.supported) {
            bindings.changes.drop(1).collectLatest { revision ->
                calendarListChanged(revision, gateway, refresh.value)
            }
        }
    }
}

@Composable
internal fun DavDeviceLocalCalendarLink(
    calendar: CalendarCollection,
    accounts: List<AccountDraft>,
    onRemoved: () -> Unit,
) {
    // Calendars from other sources get only the removal controls and skip all device-link logic
    // below.
    if (calendar.sourceType != DAV_DEVICE_CALENDAR_ACCOUNT_TYPE) {
        DeviceCalendarRemovalControls(calendar, onRemoved)
        return
    }
    val containers = remember { defaultDavDeviceContainers() }
    // Without container support or a device key, nothing is rendered.
    if (!containers.supported || calendar.sourceType != DAV_DEVICE_CALENDAR_ACCOUNT_TYPE) return
    val device = containers.deviceKey ?: return
    val bindings = remember { defaultDavDeviceBindings() }
    val revision by bindings.changes.collectAsState()
    // Keyed on calendar.url, so switching calendars starts again from NotManaged, which renders
    // nothing until resolution finishes.
    val linkState = remember(calendar.url) {
        mutableStateOf<DavDeviceCalendarLocalLink?>(DavDeviceCalendarLocalLink.NotManaged)
    }
    val link = linkState.value ?: DavDeviceCalendarLocalLink.NotManaged
    // The error and busy holders are kept as objects as well as delegates so the suspend helpers
    // below can write to them after launch.
    val errorState = remember(calendar.url) { mutableStateOf<String?>(null) }
    var error by errorState
    val busyState = remember(calendar.url) { mutableStateOf(false) }
    var busy by busyState
    // Holds the Verified link awaiting confirmation; a non-null value shows the delete dialog.
    var pendingDelete by remember(calendar.url) {
        mutableStateOf<DavDeviceCalendarLocalLink.Verified?>(null)
    }
    val scope = rememberCoroutineScope()
    // The CancellationException is rethrown so a restart or cancellation of the effect still
    // propagates. Any other failure is shown as Unverified, which offers the verify button.
    LaunchedEffect(calendar, accounts, revision) {
        linkState.value = try {
            resolveDavDeviceCalendarLocalLink(calendar, accounts, bindings.list(device), containers)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            DavDeviceCalendarLocalLink.Unverified
        }
    }
    DavDeviceLocalCalendarOrigin(
        link = link,
        busy = busy,
        error = error,
        onDelete = {
            pendingDelete = link as? DavDeviceCalendarLocalLink.Verified
        },
        onVerify = {
            busy = true
            error = null
            scope.launch {
                // busy and error are set before launch so the UI switches to progress at once. The
                // helper gets the link, error and busy holders to report its outcome.
                linkDavDeviceCalendar(
                    containers, calendar, accounts, bindings, device,
                    errorState, linkState, busyState,
                )
            }
        },
    )
    (link as? DavDeviceCalendarLocalLink.Verified)?.let { verified ->
        DavDeviceCalendarReconnectSettings(verified.binding, busy) { busy = it }
    }
    // While busy, tapping outside and both buttons are ignored. Confirming clears pendingDelete
    // before the launch, so the dialog closes immediately.
    pendingDelete?.let { verified ->
        AlertDialog(
            onDismissRequest = { if (!busy) pendingDelete = null },
            title = { Text(tr("dav_device.delete_title")) },
            text = {
                val account = verified.accountName ?: tr("dav_device.account_unavailable")
                Text(tr("dav_device.delete_confirm", "name" to calendar.displayName, "account" to account))
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingDelete = null
                        busy = true
                        error = null
                        scope.launch {
                            // onRemoved is passed through rather than called here, so the caller
                            // learns of removal only from the helper.
                            removeDavDeviceLocalCalendarLink(
                                containers, bindings, device, verified, onRemoved,
                                errorState, busyState,
                            )
                        }
                    },
                    enabled = !busy,
                ) { Text(tr("action.delete")) }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }, enabled = !busy) {
                    Text(tr("action.cancel"))
                }
            },
        )
    }
}

@Composable
internal fun DavDeviceLocalCalendarOrigin(
    link: DavDeviceCalendarLocalLink,
    busy: Boolean,
    error: String?,
    onDelete: () -> Unit,
    onVerify: () -> Unit,
) {
    // NotManaged hides the whole block, including any busy indicator or error.
    if (link == DavDeviceCalendarLocalLink.NotManaged) return
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        when (link) {
            is DavDeviceCalendarLocalLink.Verified -> {
                val account = link.accountName ?: tr("dav_device.account_unavailable")
                Text(
                    tr("dav_device.linked_origin", "calendar" to link.calendarName, "account" to account),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Shows the raw collectionId of the bound source under the readable origin line.
                Text(
                    link.binding.source.collectionId,
                    style = MaterialTheme.typography.labelSmall,
                )
                // A DETACHED binding is still listed as linked but carries an extra note.
                if (link.binding.phase == DavDevicePhase.DETACHED) {
                    Text(tr("dav_device.detached"), style = MaterialTheme.typography.bodySmall)
                }
                TextButton(onClick = onDelete, enabled = !busy) { Text(tr("dav_device.delete")) }
            }
            // While busy, the warning and verify button are hidden, leaving only the progress bar
            // below.
            DavDeviceCalendarLocalLink.Unverified -> if (!busy) {
                Text(
                    tr("dav_device.link_unverified"),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(onClick = onVerify) { Text(tr("dav_device.verify")) }
            }
            DavDeviceCalendarLocalLink.NotManaged -> Unit
        }
        if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        // error holds a translation key, so it goes through tr before display.
        error?.let { Text(tr(it), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
}
