package de.teltedex.caldavmail.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import morga.shared.generated.resources.Res
import androidx.compose.ui.res.stringResource

// Confirm and cancel buttons of the device calendar activation dialog, plus the helper that
// stores a chosen owner address.

private fun selectOwnerAddress(address: String?, owner: MutableState<String?>) {
    // A null address clears the choice, which disables confirm unless unknown is set.
    owner.value = address
}

@Composable
internal fun ActivationDialogConfirmButton(
    busy: Boolean,
    permitted: Boolean,
    onConfirm: (String?, Boolean) -> Unit,
    owner: MutableState<String?>,
    unknown: MutableState<Boolean>,
) {
    // Only confirmable once an owner is chosen or the account is marked as unlinked.
    val canConfirm = !busy && permitted &&
            (owner.value != null || unknown.value)
    // onConfirm reads both states at click time, so when enabled, owner is non-null unless unknown
    // is true.
    TextButton(
        onClick = { onConfirm(owner.value, unknown.value) },
        enabled = canConfirm,
    ) { Text(stringResource(Res.string.device_export_activate_confirm)) }
}

@Composable
internal fun ActivationDialogCancelButton(busy: Boolean, onCancel: () -> Unit) {
    // Matches the confirm button: neither action is available while busy.
    TextButton(onClick = onCancel, enabled = !busy) {
        Text(stringResource(Res.string.disable_device_export_cancel))
    }
}
