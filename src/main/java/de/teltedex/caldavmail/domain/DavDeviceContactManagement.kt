/*
 * Stops the device contact binding of an address book and removes its CardDAV connection.
 * removeConnection finds the matching binding, checks it against what the caller last saw, and
 * stops it before asking the repository to remove the connection. stop runs on
 * Dispatchers.Default: it settles any pending reconnect, then records the stop request inside
 * bridge.contentBarrier. Afterwards it drives dispatching container operations forward, lets the
 * controller recover, retries a not-applied delete and finishes through bridge.finishStop.
 * Generation checks throughout reject a binding that changed since it was read.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DavDeviceContactManagement(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val repository: AddressBookRepository,
    private val controller: DavDeviceContactController,
    private val containers: DavDeviceContainers = defaultDavDeviceContainers(),
) {
    private val bridge = DavDeviceBridge(bindings, deviceKey)
    private val executor = DavDeviceContainerExecutor(containers, "DAV Kontakte", 0)

    suspend fun removeConnection(
        book: AddressBook,
        action: DavDeviceStopAction,
        backupName: String?,
        confirmedDeletion: Boolean,
        expectedBinding: DavDeviceBinding?,
    ): Boolean {
        // singleOrNull gives null both when no binding matches and when several do.
        val current = bindings.list(deviceKey).singleOrNull { binding ->
            binding.source.kind == DavDeviceKind.ADDRESS_BOOK &&
                binding.contactSetup().let { setup ->
                    setup != null &&
                        setup.repositoryScope == repository.scope &&
                        setup.bookId == book.id
                }
        }
        // Both null passes; an expected generation of 4 against a current 5 throws
        // IllegalArgumentException.
        require(current?.id == expectedBinding?.id && current?.generation == expectedBinding?.generation)
        // A false stop result is returned as is, and the connection stays.
        if (current != null && !stop(current.id, action, backupName, confirmedDeletion, current.generation)) {
            return false
        }
        return repository.removeCardDavConnection(book)
    }

    suspend fun stop(
        id: String,
        action: DavDeviceStopAction,
        backupName: String?,
        confirmedDeletion: Boolean = false,
        expectedGeneration: Long? = null,
    ): Boolean = withContext(Dispatchers.Default) {
        // A binding that no longer exists counts as already stopped.
        var binding = bindings.get(id) ?: return@withContext true
        require(binding.source.deviceKey == deviceKey && binding.source.kind == DavDeviceKind.ADDRESS_BOOK)
        // DELETE is accepted only with confirmedDeletion set.
        require(action != DavDeviceStopAction.DELETE || confirmedDeletion)
        expectedGeneration?.let { require(binding.generation == it) }
        val pending = binding.pendingContactConnection()
        if (pending != null) {
            val reconnect = DavDeviceContactReconnect(
                bindings,
                deviceKey,
                repository,
                defaultAddressBookGateway(),
            )
            // A stored reconnect stage means the reconnect is resumed, otherwise it is cancelled;
            // both return the binding to continue with.
            binding = if (repository.hasDavDeviceContactReconnectStage(pending.id)) {
                reconnect.resume(id)
            } else {
                reconnect.cancel(id)
            }
        }
        // Captured after reconnect handling and checked again inside the barrier, so a change made
        // in between aborts the stop.
        val startedGeneration = binding.generation
        if (binding.phase == DavDevicePhase.DETACHED && action == DavDeviceStopAction.KEEP) return@withContext true
        if (binding.phase != DavDevicePhase.STOPPING && binding.phase != DavDevicePhase.DETACHED) {
            controller.restoreStopIntents(id)
        }
        bridge.contentBarrier {
            binding = requireNotNull(bindings.get(id))
            require(binding.generation == startedGeneration)
            // A detached binding whose source is not yet released is verified first, then marked
            // released with the revision bumped.
            if (binding.phase == DavDevicePhase.DETACHED && !binding.contactSourceReleased) {
                repository.verifyDetachedDavDeviceContactRelease(binding)
                binding = bindings.replace(binding, binding.copy(
                    revision = binding.revision + 1L,
                    contactSourceReleased = true,
                ))
            }
            // KEEP becomes DELETE when the binding has no provider and no CREATE_CONTAINER
            // operation is dispatching.
            val effective = if (
                action == DavDeviceStopAction.KEEP &&
                binding.provider == null &&
                binding.operations.none {
                    it.kind == DavDeviceOperationKind.CREATE_CONTAINER &&
                        it.state == DavDeviceOperationState.DISPATCHING
                }
            ) {
                DavDeviceStopAction.DELETE
            } else {
                action
            }
            if (binding.phase == DavDevicePhase.STOPPING) {
                // While stopping, the action may only stay the same or move from KEEP to DELETE
                // with confirmation; an unchanged action ends the barrier early.
                require(
                    binding.stopAction == effective ||
                        confirmedDeletion &&
                        binding.stopAction == DavDeviceStopAction.KEEP &&
                        effective == DavDeviceStopAction.DELETE,
                )
                if (binding.stopAction == effective) return@contentBarrier
                binding = bindings.replace(binding, binding.copy(
                    revision = binding.revision + 1L,
                    stopAction = effective,
                ))
            } else {
                val setup = requireNotNull(binding.contactSetup())
                val book = repository.books().singleOrNull { it.id == setup.bookId }
                if (book != null && binding.phase != DavDevicePhase.DETACHED) {
                    val intents = repository.davDeviceContactEditorIntents(book, id) +
                        repository.davDeviceContactReplacementIntents(book, id)
                    // Each editor and replacement intent must equal some recorded operation once
                    // that operation's state is set to PREPARED.
                    require(intents.all { intent ->
                        binding.operations.any { it.copy(state = DavDeviceOperationState.PREPARED) == intent }
                    })
                }
                binding = bridge.requestStop(binding, effective)
            }
        }
        binding = requireNotNull(bindings.get(id))
        // Dispatching operations left after the barrier are driven on: creates are recovered,
        // deletes resumed.
        binding.operations.filter {
            it.state == DavDeviceOperationState.DISPATCHING
        }.forEach {
            when (it.kind) {
                DavDeviceOperationKind.CREATE_CONTAINER -> bridge.recover(id, it.id, executor)
                DavDeviceOperationKind.DELETE_CONTAINER -> bridge.resumeContainer(id, it.id, executor)
                else -> Unit
            }
        }
        // A false from the controller makes stop return false; a binding removed during recovery
        // means true.
        if (!controller.recoverStopped(id)) return@withContext false
        binding = bindings.get(id) ?: return@withContext true
        // Only a single NOT_APPLIED delete of the current generation is retried.
        binding.operations.singleOrNull {
            it.kind == DavDeviceOperationKind.DELETE_CONTAINER &&
                it.generation == binding.generation &&
                it.state == DavDeviceOperationState.NOT_APPLIED
        }?.let { bridge.retry(binding, it.id) }
        // The result of finishStop becomes the result of stop; its callback releases the stopped
        // contacts, using backupName.
        bridge.finishStop(id, executor) { stopped ->
            repository.releaseStoppedDavDeviceContacts(stopped, backupName)
        }
    }
}
