/*
 * Deletes a calendar resource from the CalDAV server and then from the device calendar, for a user
 * change that the device calendar already shows as a deletion. Progress is stored in the binding's
 * operation payload, so an interrupted run can continue later. start moves a PREPARED operation to
 * DISPATCHING and calls progress with server writes allowed; recover calls progress on a
 * DISPATCHING operation, where the server is only read. progress records serverGone once the
 * server copy is gone, then records nativeState DISPATCHING before changing the device calendar.
 * Every binding write goes through bindings.replace; update and reject retry when it throws
 * DavDeviceBindingChanged.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * When remoteFactory is null, progress gets the server connection from source.remote instead.
 */
class DavDeviceCalendarPushDelete(
    private val bindings: EncryptedDavDeviceBindings,
    private val device: String,
    internal val source: DavDeviceCalendarSourceReader,
    internal val originals: CalendarOriginalDocuments,
    internal val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val transactions: DavDeviceCalendarNativeTransactions = defaultDavDeviceCalendarNativeTransactions(),
    private val containers: DavDeviceContainers = defaultDavDeviceContainers(),
    internal val principalReader: suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity = DavDeviceCalendarPushDeleteReadPrincipal,
    private val remoteFactory: (suspend (DavDeviceBinding, DavDeviceOperation) -> DavDeviceCalendarRemote)? = null,
) {

    /**
     * The bridge's calendarDirectionBarrier wraps resume and recover; push runs its action outside
     * it.
     */
    internal val bridge = DavDeviceBridge(bindings, device)

    suspend fun push(id: String, generation: Long, resource: String): DavDeviceCalendarPushDeleteResult {
        // The action enqueues and starts the delete itself, so it runs outside the bridge barrier.
        return withContext(Dispatchers.Default) { DavDeviceCalendarPushDeleteAction(this@DavDeviceCalendarPushDelete, id, generation, resource)() }
    }

    /**
     * start requires the operation to be PREPARED, so resuming an operation that is already
     * dispatching fails the require rather than dispatching it twice.
     */
    suspend fun resume(id: String, opId: String): DavDeviceCalendarPushDeleteResult {
        return withContext(Dispatchers.Default) { bridge.calendarDirectionBarrier {
            start(id, opId)
        } }
    }

    suspend fun recover(id: String, opId: String): DavDeviceCalendarPushDeleteResult {
        return withContext(Dispatchers.Default) { bridge.calendarDirectionBarrier {
            val b = current(id)
            // Only an operation left DISPATCHING can be recovered. Passing writeServer false means
            // the server is only read, never written, on this path.
            if (b.operations.single { it.id == opId }.state != DavDeviceOperationState.DISPATCHING) return@calendarDirectionBarrier blocked("operation_not_recoverable")
            progress(id, opId, false)
        } }
    }

    internal suspend fun start(id: String, opId: String): DavDeviceCalendarPushDeleteResult {
        val b = current(id)
        val operation = b.operations.single { it.id == opId }
        payload(b, operation)
        require(operation.state == DavDeviceOperationState.PREPARED && operation.canDispatch(b))
        // The DISPATCHING state is written before any server contact, so a crash after this point
        // leaves the operation recoverable. A replace conflict here is not retried, unlike in
        // update and reject.
        bindings.replace(b, b.copy(revision = b.revision + 1, operations = b.operations.map { if (it.id == opId) it.copy(state = DavDeviceOperationState.DISPATCHING) else it }))
        return progress(id, opId, true)
    }

    internal suspend fun progress(id: String, opId: String, writeServer: Boolean): DavDeviceCalendarPushDeleteResult {
        var b = current(id)
        val operation = b.operations.single { it.id == opId }
        var p = payload(b, operation)
        require(operation.state == DavDeviceOperationState.DISPATCHING)
        // owned signals failure by throwing, and any exception counts as missing permission.
        // CancellationException is rethrown first so that cancellation never becomes a result.
        // Only a server-writing run that has not yet removed the server copy marks the operation
        // NOT_APPLIED; otherwise it stays DISPATCHING for a later recover.
        try { owned(b) } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) { return if (writeServer && !p.serverGone) reject(id, opId, "device.calendar.permission_required") else blocked("permission_required") }
        // The loaded document is unused; a load failure propagates before the server is contacted.
        originals.load(p.native.original)
        if (!p.serverGone) {
            val (connection, remote) = try {
                val connection = remoteFactory?.invoke(b, operation) ?: source.remote(id, operation)
                connection to connection.principal()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                return if (writeServer) reject(id, opId, "device.calendar.sync_unavailable") else blocked("sync_unavailable")
            }
            // collectionIsCalendar must be exactly true, so null also counts as a changed
            // principal.
            if (!samePrincipal(p, remote) || remote.collectionIsCalendar != true) return if (writeServer) reject(id, opId, "device.calendar.push_principal_changed") else blocked("push_principal_changed")
            if (writeServer) {
                if (remote.collectionWritable != true) return reject(id, opId, "device.calendar.push_rights")
                // The provider revision and the local deletion must both still match the ones
                // recorded when the operation was prepared. Otherwise the server copy is left
                // untouched.
                if (contents.inventory(b).revision != operation.expectedProviderVersion || !localIntent(b, operation, contents.inventory(b))) return reject(id, opId, "device.calendar.version_changed")
                try {
                    val resource = CalDavResource(p.native.resourceId, operation.expectedRemoteVersion, originals.load(p.remoteOriginal).text)
                    connection.delete(resource, p.native.original.interpretationTimeZone) {
                        // The device calendar must still hold the intended deletion right before the server write.
                        if (contents.inventory(b).revision != operation.expectedProviderVersion || !localIntent(b, operation, contents.inventory(b))) {
                            throw DavDeviceCalendarPushRejected("device.calendar.version_changed")
                        }
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (exception: DavDeviceCalendarPushRejected) {
                    return reject(id, opId, exception.reasonKey)
                } catch (_: CalendarMailImportChanged) {
                    return reject(id, opId, "device.calendar.remote_changed")
                }
            } else if (connection.readOrNull(p.native.resourceId, p.native.original.interpretationTimeZone) != null) {
                return blocked("push_unknown")
            }
            // serverGone is stored before the device is touched, so later runs skip every server
            // step. From here on reject's require would fail, so failures are reported as blocked
            // only.
            b = update(id, opId, p, p.copy(serverGone = true))
            p = payload(b, b.operations.single { it.id == opId })
        }
        // A stored nativeState of DISPATCHING means an earlier apply may have been cut off, so the
        // transaction layer is asked what actually landed.
        val inventory = if (p.nativeState == DavDeviceOperationState.DISPATCHING) transactions.inspect(b) else contents.inventory(b)
        val request = p.native.copy(keepRequestId = p.keepRequestId, keepRequestVersion = p.keepRequestVersion, remoteOriginal = p.remoteOriginal)
        if (observeDavCalendarResourceAbsent(b, request, inventory)) {
            // An existing nativeVersion is kept; only an empty one takes the current inventory
            // revision.
            val confirmed = p.copy(nativeState = DavDeviceOperationState.CONFIRMED, nativeVersion = p.nativeVersion.ifEmpty { inventory.revision })
            return DavDeviceCalendarPushDeleteResult.Completed(update(id, opId, p, confirmed, complete = true))
        }
        // The earlier native write is still unresolved and not absent, so applying again could
        // double-apply.
        if (p.nativeState == DavDeviceOperationState.DISPATCHING) return blocked("unknown_outcome")
        if (!localIntent(b, operation, inventory)) return blocked("local_changes_pending")
        val ids = davCalendarResourceDeleteIds(b, request)
        val changes = davCalendarResourceDeleteChanges(b, request, inventory, inventory.events.filter { it.id.toString() in ids })
        // The native start state and the base revision are recorded before apply, so a crash
        // during apply is later routed through transactions.inspect.
        val started = p.copy(nativeState = DavDeviceOperationState.DISPATCHING, nativeVersion = inventory.revision)
        b = update(id, opId, p, started)
        // On either failure, only the payload changes to NOT_APPLIED with an error key. The
        // operation state stays DISPATCHING, because update changes the state only when complete
        // is true.
        val applied = try { transactions.apply(b, inventory, changes) } catch (_: DavDeviceCalendarWritePreconditionChanged) {
            update(id, opId, started, started.copy(nativeState = DavDeviceOperationState.NOT_APPLIED), false, "device.calendar.version_changed")
            return blocked("version_changed")
        } catch (_: DavDeviceCalendarWriteRolledBack) {
            update(id, opId, started, started.copy(nativeState = DavDeviceOperationState.NOT_APPLIED), false, "device.calendar.native_rollback")
            return blocked("native_rollback")
        }
        // After a successful apply, the resource must be absent, or an IllegalStateException is
        // thrown.
        check(observeDavCalendarResourceAbsent(b, request, applied))
        return DavDeviceCalendarPushDeleteResult.Completed(update(id, opId, started, started.copy(nativeState = DavDeviceOperationState.CONFIRMED), complete = true))
    }

    /**
     * There are three ways to decide: a calendar signature mismatch always yields false, and a
     * kept-delete request uses its own check. In all other cases, the binding is reviewed as if it
     * were ACTIVE with this operation CONFIRMED, and the result is whether the resource reads as
     * deleted.
     */
    private suspend fun localIntent(b: DavDeviceBinding, operation: DavDeviceOperation, inventory: DavDeviceCalendarInventory): Boolean {
        val payload = payload(b, operation)
        if (inventory.calendar.encode() != payload.native.calendarSignature) return false
        davCalendarKeptDeleteRequest(b, operation)?.let { return davCalendarKeptResourceDeleted(b, it, inventory) }
        val local = b.copy(
            phase = DavDevicePhase.ACTIVE,
            inventoryRevision = b.inventoryRevision.ifEmpty { operation.expectedProviderVersion },
            operations = b.operations.map { if (it.id == operation.id) it.copy(state = DavDeviceOperationState.CONFIRMED) else it },
        )
        return reviewDavDeviceCalendarLocalResource(local, payload.native.resourceId, inventory, originals).resourceDeleted
    }

    /**
     * Fails if the binding is missing or belongs to another device key.
     */
    internal suspend fun current(id: String): DavDeviceBinding = requireNotNull(bindings.get(id)).also { require(it.source.deviceKey == device) }

    /**
     * Throws IllegalArgumentException unless containers are supported for this device, calendar
     * permission is granted, and the owner is ready with the binding's provider.
     */
    internal suspend fun owned(b: DavDeviceBinding) {
        require(containers.supported && containers.deviceKey == device && containers.hasPermission(DavDeviceKind.CALENDAR))
        val owner = containers.inspect(b)
        require(owner.ready && owner.provider == b.provider)
    }

    private fun payload(
        b: DavDeviceBinding,
        operation: DavDeviceOperation,
    ): DavDeviceCalendarPushDeletePayload {
        require(operation.kind == DavDeviceOperationKind.PUSH_DELETE && operation.origin == DavDeviceOperationOrigin.USER_CHANGE)
        val payload = DavDeviceCalendarPushDeletePayload.decode(operation.payloadReference)
        // The payload's mappings must equal, in order, the binding's current mappings for the
        // resource, so any mapping change since preparation makes the payload invalid.
        require(payload.native.source == b.source && operation.entityKey == davCalendarResourceKey(payload.native.resourceId) && b.mappings.filter { it.resourceId == payload.native.resourceId } == payload.native.mappings)
        val kept = davCalendarKeptDeleteRequest(b, operation)
        // An empty keepRequestId requires that the binding does not keep the resource; a non-empty
        // one requires a matching kept-delete request.
        require(
            if (payload.keepRequestId.isEmpty()) !b.keepsCalendarResource(payload.native.resourceId)
            else kept != null
        )
        // expectedProviderVersion must be exactly 64 lowercase hex characters. Without a kept
        // request, every mapping's remote version must share the expected ETag identity.
        require(
            operation.generation <= b.generation &&
                operation.expectedProviderVersion.matches(Regex("[a-f0-9]{64}")) &&
                calendarMailEtagIdentity(operation.expectedRemoteVersion) != null &&
                (kept != null ||
                    payload.native.mappings.all { calendarMailEtagIdentity(it.remoteVersion) == calendarMailEtagIdentity(operation.expectedRemoteVersion) })
        )
        return payload
    }

    private suspend fun update(
        id: String,
        opId: String,
        expected: DavDeviceCalendarPushDeletePayload,
        next: DavDeviceCalendarPushDeletePayload,
        complete: Boolean = false,
        error: String = "",
    ): DavDeviceBinding {
        // This is an optimistic retry loop: each pass re-reads the binding and requires the stored
        // payload to still equal expected, so a concurrent payload change fails instead of being
        // overwritten. When complete is true, the resource's mappings and its keep request are
        // removed and the operation becomes CONFIRMED. errorKey is always replaced, so the default
        // empty string clears it.
        while (true) {
            val b = current(id)
            val operation = b.operations.single { it.id == opId }
            require(payload(b, operation) == expected)
            val updated = b.copy(
                revision = b.revision + 1,
                errorKey = error,
                mappings = if (complete) b.mappings.filterNot { it.resourceId == expected.native.resourceId } else b.mappings,
                calendarKeeps = if (complete && expected.keepRequestId.isNotEmpty()) b.calendarKeeps.filterNot { it.id == expected.keepRequestId } else b.calendarKeeps,
                operations = b.operations.map {
                    if (it.id == opId) it.copy(
                        payloadReference = next.encode(),
                        state = if (complete) DavDeviceOperationState.CONFIRMED else it.state,
                    ) else it
                },
            )
            try { return bindings.replace(b, updated) } catch (_: DavDeviceBindingChanged) {}
        }
    }

    /**
     * Rejection is only valid before the server copy is gone. An operation already NOT_APPLIED
     * returns Blocked without writing, so a repeated reject makes no further changes.
     */
    private suspend fun reject(id: String, opId: String, reason: String): DavDeviceCalendarPushDeleteResult {
        while (true) {
            val b = current(id)
            val operation = b.operations.single { it.id == opId }
            require(!payload(b, operation).serverGone)
            if (operation.state == DavDeviceOperationState.NOT_APPLIED) return DavDeviceCalendarPushDeleteResult.Blocked(reason)
            require(operation.state == DavDeviceOperationState.DISPATCHING)
            val updated = b.copy(revision = 1 + b.revision, errorKey = reason, operations = b.operations.map { if (it.id == opId) it.copy(state = DavDeviceOperationState.NOT_APPLIED) else it })
            try { bindings.replace(b, updated); return DavDeviceCalendarPushDeleteResult.Blocked(reason) } catch (_: DavDeviceBindingChanged) {}
        }
    }

    /**
     * Adds the device.calendar. prefix; reject callers pass keys that already include it.
     */
    internal fun blocked(reason: String): DavDeviceCalendarPushDeleteResult.Blocked =
        DavDeviceCalendarPushDeleteResult.Blocked("device.calendar.$reason")

    /**
     * The principal URL must match exactly. Participants are compared as lowercased sets, so
     * order, letter case and duplicates are ignored.
     */
    private fun samePrincipal(
        expected: DavDeviceCalendarPushDeletePayload,
        remote: CalendarPrincipalIdentity,
    ): Boolean = expected.principalUrl == remote.principalUrl &&
        expected.participants.map { it.lowercase() }.toSet() ==
        remote.mailboxAddresses.map { it.lowercase() }.toSet()
}
