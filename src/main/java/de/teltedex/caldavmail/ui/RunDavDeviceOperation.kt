/*
 * Resumes one pending device-calendar operation for a binding, choosing a handler from the
 * operation's kind and state, and sets a pending failure key when that handler does not report
 * completion. The kind checks run in a fixed order: import restore, reconnect import, recreation,
 * reconnect update, and finally calendar creation as the fallback. The recreation and
 * reconnect-update branches finish by confirming through the kept-native recovery object, but only
 * after their server step succeeds. Each branch yields a boolean, and false puts
 * "dav_device.pending" into the shared failure state.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarCreate
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeptNative
import de.teltedex.caldavmail.domain.DavDeviceCalendarPendingImportRestore
import de.teltedex.caldavmail.domain.DavDeviceCalendarPush
import de.teltedex.caldavmail.domain.DavDeviceCalendarPushResult
import de.teltedex.caldavmail.domain.DavDeviceCalendarReconnectImport
import de.teltedex.caldavmail.domain.DavDeviceCalendarRecreate
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.DavDeviceOperation
import de.teltedex.caldavmail.domain.DavDeviceOperationState
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import de.teltedex.caldavmail.domain.davCalendarImportRestoreOperation
import de.teltedex.caldavmail.domain.davCalendarReconnectImportOperation
import de.teltedex.caldavmail.domain.davCalendarReconnectUpdateOperation
import de.teltedex.caldavmail.domain.davCalendarRecreationOperation
import de.teltedex.caldavmail.domain.defaultDavDeviceCalendarContents
import de.teltedex.caldavmail.domain.defaultDavDeviceCalendarWriter
import de.teltedex.caldavmail.domain.readDefaultDavCalendarPrincipal

internal suspend fun runDavDeviceOperation(
    bindings: EncryptedDavDeviceBindings,
    device: String,
    source: DavDeviceCalendarSourceReader,
    originals: CalendarOriginalDocuments,
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    failure: MutableState<String?>
) {
    // Built once up front, but only the recreation and reconnect-update branches use it, to
    // acknowledge or confirm the device side.
    val recovery = DavDeviceCalendarKeptNative(bindings, device, source, originals)
    // The first matching check wins, so an operation that would match several kinds is handled by
    // the earliest branch.
    val completed = if (davCalendarImportRestoreOperation(binding, op)) {
        DavDeviceCalendarPendingImportRestore(bindings, device, originals)
            .run(binding.id, op.id)
    } else if (davCalendarReconnectImportOperation(binding, op)) {
        DavDeviceCalendarReconnectImport(bindings, device, source, originals)
            .run(binding.id, op.id)
    } else if (davCalendarRecreationOperation(binding, op)) {
        // runServer returns the updated binding, and the lookup below throws unless exactly one
        // operation carries op.id.
        val recreated = DavDeviceCalendarRecreate(bindings, device, source, originals)
            .runServer(binding.id, op.id)
        // Only a server-confirmed recreation may be acknowledged on the device.
        val state = recreated.operations.single { it.id == op.id }.state
        if (state == DavDeviceOperationState.CONFIRMED) {
            recovery.acknowledgeRecreation(binding.id, op.id)
            true
        } else {
            false
        }
    } else if (davCalendarReconnectUpdateOperation(binding, op)) {
        // A PREPARED operation is resumed from where it stopped, and every other state goes
        // through recover instead.
        val state = if (op.state == DavDeviceOperationState.PREPARED) {
            DavDeviceCalendarPush(bindings, device, source, originals)
                .resumePrepared(binding.id, op.id)
        } else {
            DavDeviceCalendarPush(bindings, device, source, originals)
                .recover(binding.id, op.id)
        }
        // AwaitingNative is confirmed through recovery and counts as done, Unchanged also counts
        // as done, and any other result leaves the operation pending.
        if (state is DavDeviceCalendarPushResult.AwaitingNative) {
            recovery.confirm(binding.id, op.id)
            true
        } else {
            state == DavDeviceCalendarPushResult.Unchanged
        }
    } else {
        val create = DavDeviceCalendarCreate(
            bindings,
            device,
            source,
            originals,
            defaultDavDeviceCalendarContents(),
            defaultDavDeviceCalendarWriter(),
            ::readDefaultDavCalendarPrincipal
        )
        // PREPARED resumes and DISPATCHING recovers by operation id, while any other state claims
        // by binding id alone.
        when (op.state) {
            DavDeviceOperationState.PREPARED -> create.resumePrepared(binding.id, op.id)
            DavDeviceOperationState.DISPATCHING -> create.recover(binding.id, op.id)
            else -> create.claimKnown(binding.id)
        }
    }
    // The failure state is only ever set here, never cleared, so an earlier message survives a
    // completed run.
    if (!completed) failure.value = "dav_device.pending"
}
