package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivationChoice
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.DavDeviceIdentityScope
import de.teltedex.caldavmail.domain.scope
import de.teltedex.caldavmail.domain.DavDeviceKind

/**
 * Kind only changes the one-way labels. Address books get contact wording, and BOTH shares one
 * label.
 */
fun davDeviceDirectionLabel(direction: DavDeviceDirection, kind: DavDeviceKind = DavDeviceKind.CALENDAR): String =
    when (direction) {
        DavDeviceDirection.BOTH -> "dav_device.both"
        DavDeviceDirection.DAV_TO_DEVICE ->
            if (kind == DavDeviceKind.ADDRESS_BOOK) "contacts.device_inbound" else "dav_device.inbound"
        DavDeviceDirection.DEVICE_TO_DAV ->
            if (kind == DavDeviceKind.ADDRESS_BOOK) "contacts.device_outbound" else "dav_device.outbound"
    }

// Maps a problem key to the label key shown for it; earlier matches take precedence.
fun davDeviceCalendarProblemLabel(key: String): String =
    when {
        key.endsWith("reply_sender_missing") -> "dav_device.reply_sender_missing"
        key.endsWith("reply_sender_ambiguous") -> "dav_device.reply_sender_ambiguous"
        key.endsWith("reply_scheduling_changed") -> "dav_device.reply_scheduling_changed"
        key.endsWith("reply_handoff_pending") -> "dav_device.reply_handoff_pending"
        key.endsWith("reply_delivery_failed") -> "dav_device.reply_delivery_failed"
        key.endsWith("reply_status_unavailable") -> "dav_device.reply_status_unavailable"
        key.contains("review_changed") || key.contains("version_changed") ||
            key.contains("observation_changed") -> "dav_device.direction_stale"
        key.contains("permission") -> "dav_device.permission"
        key.contains("unknown_outcome") || key.contains("echo_unknown") -> "dav_device.unknown"
        // Order matters: "x.source_not_calendar" lands here as rights, because the broader
        // "source_" test comes after.
        key.contains("rights") || key.endsWith("direction.rights") ||
            key.contains("source_not_calendar") -> "dav_device.rights"
        key.contains("source_") || key.contains("principal_") || key.contains("resource_identity") ->
            "dav_device.source_changed"
        key.contains("tracking") -> "dav_device.tracking"
        key.contains("remote_removed") -> "dav_device.remote_removed"
        key.contains("remote_changed") || key.contains("remote_added") -> "dav_device.remote_changes"
        key.contains("unmapped") -> "dav_device.unmapped"
        key.contains("local_changes") -> "dav_device.local_changes"
        key.contains("projection.") || key.contains("update.") ||
            key.contains("baseline.") -> "dav_device.unsupported"
        // Checked last so that specific keys containing "pending", such as
        // "reply_handoff_pending", keep their own labels above.
        key.contains("pending") || key.contains("retry") || key.contains("confirmation") ->
            "dav_device.pending"
        else -> "dav_device.failure"
    }

@Composable
internal fun DavDeviceCalendarActivationDialog(
    choice: DavDeviceCalendarActivationChoice,
    busy: Boolean,
    onCancel: () -> Unit,
    onConfirm: (owner: String, unknownOutcome: Boolean) -> Unit,
) {
    // Preselects the suggested owner only when it matches a mailbox address ignoring case, and
    // stores the list's own spelling so the case-sensitive radio check selects it. With no match
    // it stays null and activation waits for a choice. It is remembered without keys, so a new
    // choice does not reset it.
    var owner by remember {
        mutableStateOf(choice.identity.mailboxAddresses.firstOrNull {
            it.equals(choice.identity.suggestedOwnerAddress, ignoreCase = true)
        })
    }
    var unknownOutcome by remember { mutableStateOf(false) }
    // Activation stays disabled when the identity does not permit the binding's direction,
    // whichever owner is picked.
    val permitted = choice.identity.permits(choice.binding.direction)
    AlertDialog(
        onDismissRequest = { if (!busy) onCancel() },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(owner.orEmpty(), unknownOutcome) },
                enabled = !busy && permitted && owner != null,
            ) {
                // The confirm label switches so that accepting an unknown outcome reads
                // differently from a plain activation.
                Text(
                    tr(
                        if (unknownOutcome) "dav_device.confirm_unknown" else "dav_device.activate"
                    )
                )
            }
        },
        dismissButton = {
            TextButton(onClick = { if (!busy) onCancel() }, enabled = !busy) {
                Text(tr("dav_device.cancel"))
            }
        },
        title = { Text(tr("dav_device.activation_title")) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(choice.binding.source.collectionId)
                Spacer(Modifier.height(8.dp))
                // The label uses the default CALENDAR kind, since this dialog only handles
                // calendar bindings.
                Text(
                    tr(
                        "dav_device.direction_review_body",
                        "direction" to tr(davDeviceDirectionLabel(choice.binding.direction)),
                    )
                )
                Spacer(Modifier.height(8.dp))
                Text(tr("dav_device.conflicts"))
                // The extra notice appears only for the MANAGED_GOOGLE scope.
                if (choice.identity.scope == DavDeviceIdentityScope.MANAGED_GOOGLE) {
                    Spacer(Modifier.height(8.dp))
                    Text(tr("dav_device.sensitive_destination"))
                }
                Spacer(Modifier.height(12.dp))
                Text(tr("dav_device.owner"))
                choice.identity.mailboxAddresses.forEach { address ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(
                            selected = owner == address,
                            enabled = !busy,
                            onClick = { owner = address },
                        )
                        Text(address, Modifier.weight(1f))
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Switch(
                        checked = unknownOutcome,
                        enabled = !busy,
                        onCheckedChange = { unknownOutcome = it },
                    )
                    Text(tr("dav_device.unknown_outcome"), Modifier.weight(1f))
                }
                // Only one notice shows, in this order: permission first, then a missing owner,
                // then the unknown-outcome warning.
                if (!permitted) {
                    Text(
                        tr("dav_device.permission"),
                        color = MaterialTheme.colorScheme.error,
                    )
                } else if (owner == null) {
                    Text(
                        tr("dav_device.owner_required"),
                        color = MaterialTheme.colorScheme.error,
                    )
                } else if (unknownOutcome) {
                    Text(
                        tr("dav_device.unknown_outcome_body"),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
    )
}
