package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceStopAction
import de.teltedex.caldavmail.domain.accountKey

/**
 * Says what removing the account does to its device calendars: how many are bound and whether
 * they stay on the device or are deleted with it, and whether loading them failed.
 */
@Composable
internal fun DavDeviceCalendarAccountRemovalDialogBody(
    account: AccountDraft,
    ready: Boolean,
    busy: Boolean,
    associated: List<DavDeviceBinding>,
    action: DavDeviceStopAction,
    failed: Boolean,
) {
    Column {
        Text(tr("dav_device.remove_account_help"))
        if (associated.isNotEmpty()) {
            Text(
                tr(
                    if (action == DavDeviceStopAction.DELETE) "dav_device.remove_account_delete" else "dav_device.remove_account_keep",
                    "count" to associated.size,
                ),
            )
        }
        if (!ready && !failed || busy) Text(tr("dav_device.pending"))
        if (failed) Text(tr("dav_device.failure"), color = MaterialTheme.colorScheme.error)
    }
}
