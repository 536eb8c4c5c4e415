/*
 * Returns a function that opens the system contact editor for a given device contact and calls
 * onReturn whenever that editor activity comes back, whatever its result.
 */
package de.teltedex.caldavmail.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.ContactsContract

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable

import de.teltedex.caldavmail.domain.DeviceAddressContact

@Composable
internal fun rememberDeviceContactEditor(onReturn: () -> Unit): (DeviceAddressContact) -> Unit {
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { onReturn() }
    return { contact ->
        val id = requireNotNull(contact.providerId)
        val uri =
            ContactsContract.Contacts.getLookupUri(id, contact.lookupKey)
        try {
            launcher.launch(Intent(Intent.ACTION_EDIT).apply {
                setDataAndType(uri, ContactsContract.Contacts.CONTENT_ITEM_TYPE)
                putExtra("finishActivityOnSaveCompleted", true)
            })
        } catch (failure: ActivityNotFoundException) {
            // A missing editor app is rethrown as IllegalStateException carrying a message key,
            // with the original failure kept as its cause.
            throw IllegalStateException("contacts.device_editor_unavailable", failure)
        }
    }
}
