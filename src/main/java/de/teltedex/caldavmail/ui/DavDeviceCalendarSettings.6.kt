/*
 * Renders the body of a calendar activation dialog and writes the user's picks straight into two
 * MutableState holders owned by the caller, who reads the chosen owner address and the
 * unknown-owner flag from them afterwards. Radio buttons pick one mailbox address; when there are
 * none, a checkbox takes their place. While busy is true, every control is disabled.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivationChoice

// Scrollable content of the activation dialog: the owner choices, the unknown-owner checkbox
// (only when the identity has no mailbox addresses) and the rights warning.
@Composable
internal fun DavDeviceCalendarActivationDialogContent(
    choice: DavDeviceCalendarActivationChoice,
    permitted: Boolean,
    busy: Boolean,
    ownerDelegate: MutableState<String?>,
    unknownDelegate: MutableState<Boolean>
) {
    // Delegating with by makes each assignment write through to the caller's state, so no local
    // copy has to be synced back.
    var selectedOwner by ownerDelegate
    var ownerUnknown by unknownDelegate
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(tr("dav_device.initial_copy"))
        Text(tr("dav_device.owner"))
        // Sorting gives a stable alphabetical order; a row shows as selected when its string
        // equals selectedOwner.
        choice.identity.mailboxAddresses.sorted().forEach { address ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(
                    selected = selectedOwner == address,
                    onClick = { selectedOwner = address },
                    enabled = !busy
                )
                Text(address)
            }
        }
        // With no addresses, no radio button exists and selectedOwner cannot change here, so the
        // checkbox is the only input.
        if (choice.identity.mailboxAddresses.isEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = ownerUnknown,
                    onCheckedChange = { ownerUnknown = it },
                    enabled = !busy
                )
                Text(tr("dav_device.owner_unknown"))
            }
        }
        // The warning only informs: the controls stay enabled, since their enabled flag depends on
        // busy alone.
        if (!permitted) Text(tr("dav_device.rights"), color = MaterialTheme.colorScheme.error)
    }
}
