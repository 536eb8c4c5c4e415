/*
 * Replays a saved pending import restore: it stages the restore, runs it, records a pending
 * failure key if the run reports false, then clears both the restore proposal and the comparison
 * choice. Clearing happens whether or not the run succeeded.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavCalendarPendingImportRestoreProposal
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepChoice
import de.teltedex.caldavmail.domain.DavDeviceCalendarPendingImportRestore
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

internal suspend fun reconnectRestore(
    bindings: EncryptedDavDeviceBindings,
    device: String,
    originals: CalendarOriginalDocuments,
    saved: DavCalendarPendingImportRestoreProposal,
    failure: MutableState<String?>,
    restore: MutableState<DavCalendarPendingImportRestoreProposal?>,
    comparison: MutableState<DavDeviceCalendarKeepChoice?>,
) {
    val restorer = DavDeviceCalendarPendingImportRestore(bindings, device, originals)
    val staged = restorer.stage(saved)
    // The run id comes from staging, but the operation id is taken from the saved proposal itself.
    val done =
        restorer.run(
            staged.id,
            saved.operation.id,
        )
    if (!done) failure.value = "dav_device.pending"
    restore.value = null
    comparison.value = null
}
