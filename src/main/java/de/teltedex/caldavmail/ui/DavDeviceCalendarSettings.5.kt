/*
 * Builds the translation keys and the activation dialog for linking a DAV collection to a device
 * calendar. Direction and problem keys are turned into label keys by plain string matching, and
 * the results pass through tr before display. The dialog keeps two pieces of state, the chosen
 * owner address and whether the owner is confirmed unknown, and shares them with the confirm
 * button and the owner-choice content. Confirming therefore depends on those helpers reading the
 * same state objects the warning below them checks.
 */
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
 * Returns a key, not text; kind only changes one-way directions, so DAV_TO_DEVICE gives
 * "contacts.device_inbound" for ADDRESS_BOOK but "dav_device.inbound" for the default CALENDAR,
 * while BOTH ignores kind.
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
        // The reply suffix checks come first, so a key like "x.reply_handoff_pending" gets its own
        // label instead of falling through to the generic "pending" match at the end.
        key.endsWith("reply_sender_missing") -> "dav_device.reply_sender_missing"
        key.endsWith("reply_sender_ambiguous") -> "dav_device.reply_sender_ambiguous"
        key.endsWith("reply_scheduling_changed") -> "dav_device.reply_scheduling_changed"
        key.endsWith("reply_handoff_pending") -> "dav_device.reply_handoff_pending"
        key.endsWith("reply_delivery_failed") -> "dav_device.reply_delivery_failed"
        key.endsWith("reply_status_unavailable") -> "dav_device.reply_status_unavailable"
        // Because this runs before the source_ check, "source_version_changed" maps to
        // direction_stale rather than source_changed.
        key.contains("review_changed") || key.contains("version_changed") ||
            key.contains("observation_changed") -> "dav_device.direction_stale"
        key.contains("permission") -> "dav_device.permission"
        key.contains("unknown_outcome") || key.contains("echo_unknown") -> "dav_device.unknown"
        // "source_not_calendar" is grouped here so it maps to rights before the broader source_
        // match below can claim it.
        key.contains("rights") || key.endsWith("direction.rights") ||
            key.contains("source_not_calendar") -> "dav_device.rights"
        key.contains("source_") || key.contains("principal_") || key.contains("resource_identity") ->
            "dav_device.source_changed"
        key.contains("tracking") -> "dav_device.tracking"
        key.contains("remote_removed") -> "dav_device.remote_removed"
        key.contains("remote_changed") || key.contains("remote_added") -> "dav_device.remote_changes"
        key.contains("unmapped") -> "dav_device.unmapped"
        key.contains("local_changes") -> "dav_device.local_changes"
        // These prefixes are tested before "pending", so "update.pending" yields
        // dav_device.unsupported, not dav_device.pending.
        key.contains("projection.") || key.contains("update.") ||
            key.contains("baseline.") -> "dav_device.unsupported"
        // Tested last; a key matching nothing, including an empty one, ends at dav_device.failure.
        key.contains("pending") || key.contains("retry") || key.contains("confirmation") ->
            "dav_device.pending"
        else -> "dav_device.failure"
    }

@Composable
internal fun DavDeviceCalendarActivationDialog(
    choice: DavDeviceCalendarActivationChoice,
    busy: Boolean,
    onCancel: () -> Unit,
    onConfirm: (owner: String?, unknownOwner: Boolean) -> Unit,
) {
    // Preselects the suggested owner only when it matches a mailbox address ignoring case, and
    // stores the list's own spelling so the case-sensitive radio check selects it. With no match
    // it stays null and activation waits for a choice, or, when the server lists no address, for
    // the owner confirmed as unknown. It is remembered without keys, so a new choice does not
    // reset it.
    val owner = remember {
        mutableStateOf(choice.identity.mailboxAddresses.firstOrNull {
            it.equals(choice.identity.suggestedOwnerAddress, ignoreCase = true)
        })
    }
    val ownerUnknown = remember { mutableStateOf(false) }
    // Recomputed from the current choice on every recomposition, unlike the remembered owner; it
    // gates the confirm button, the owner content and the owner warning.
    val permitted = choice.identity.permits(choice.binding.direction)
    // While busy, outside taps and back presses do nothing, so onCancel runs only once no
    // activation is in progress.
    AlertDialog(
        onDismissRequest = { if (!busy) onCancel() },
        confirmButton = { ActivationDialogConfirmButton(busy, permitted, onConfirm, owner, ownerUnknown) },
        dismissButton = { ActivationDialogCancelButton(busy, onCancel) },
        title = { Text(tr("dav_device.activation_title")) },
        text = {
            Column {
                // The collection id is shown as is, without translation.
                Text(choice.binding.source.collectionId)
                Spacer(Modifier.height(8.dp))
                // The direction label uses the default CALENDAR kind, so address-book wording
                // never appears in this dialog.
                Text(
                    tr(
                        "dav_device.direction_review_body",
                        "direction" to tr(davDeviceDirectionLabel(choice.binding.direction)),
                    )
                )
                Spacer(Modifier.height(8.dp))
                Text(tr("dav_device.conflicts"))
                // The sensitive-destination notice and its spacing are added only for the
                // MANAGED_GOOGLE identity scope.
                if (choice.identity.scope == DavDeviceIdentityScope.MANAGED_GOOGLE) {
                    Spacer(Modifier.height(8.dp))
                    Text(tr("dav_device.sensitive_destination"))
                }
                Spacer(Modifier.height(12.dp))
                // The owner choice scrolls on its own, below the notices above.
                DavDeviceCalendarActivationDialogContent(choice, permitted, busy, owner, ownerUnknown)
                // A missing owner is named until one is chosen or confirmed as unknown.
                if (permitted && owner.value == null && !ownerUnknown.value) {
                    Text(
                        tr("dav_device.owner_required"),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
    )
}
