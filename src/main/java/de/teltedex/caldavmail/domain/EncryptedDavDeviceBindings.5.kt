package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedDavDeviceBindings(
    private val storage: SecureTextStorage,
    private val changes: MutableStateFlow<Long>,
) {
    private companion object {
        /**
         * Shared by every instance, so all binding updates through any instance are serialized.
         */
        val lock = Mutex()

        // Operations on the given entity key that no kept-calendar request or recreation still covers.
        fun DavDeviceBinding.commonOperations(key: String): List<DavDeviceOperation> =
            operations.filter { operation ->
                operation.entityKey == key &&
                    operation.kind != DavDeviceOperationKind.PUSH_FOLLOWING &&
                    davCalendarKeptPushRequest(this, operation) == null &&
                    !davCalendarKeptPushCompleted(this, operation) &&
                    davCalendarKeptDeleteRequest(this, operation) == null &&
                    davCalendarKeptPullDeleteRequest(this, operation) == null &&
                    !davCalendarRecreationOperation(this, operation)
            }
    }

    // Drops a published binding whose container deletion was confirmed; the stored
    // binding must still equal [expected], otherwise DavDeviceBindingChanged is thrown.
    suspend fun forgetDeleted(expected: DavDeviceBinding): Unit = lock.withLock {
        val entries = index()
        val entry = entries.firstOrNull { it.seed.id == expected.id } ?: throw DavDeviceBindingChanged()
        if (!entry.published) throw DavDeviceBindingChanged()
        // Compares against the stored value, so a binding changed since the caller read it is
        // rejected rather than dropped.
        if (read(entry) != expected) throw DavDeviceBindingChanged()
        // Failed requirements throw IllegalArgumentException, unlike the stale-binding checks
        // above.
        require(expected.phase == DavDevicePhase.STOPPING && expected.stopAction == DavDeviceStopAction.DELETE)
        require(expected.operations.none { davCalendarReplyHandoffPending(expected, it) })
        require(expected.operations.none {
            it.state == DavDeviceOperationState.PREPARED ||
                it.state == DavDeviceOperationState.DISPATCHING
        })
        require(
            expected.operations
                .filter { it.kind == DavDeviceOperationKind.DELETE_CONTAINER }
                .any {
                    // A confirmed deletion from an earlier generation does not count.
                    it.generation == expected.generation &&
                        it.state == DavDeviceOperationState.CONFIRMED
                },
        )
        // The index entry goes first; if the storage delete then fails, no listed entry is left
        // without its stored binding.
        writeIndex(entries.filterNot { it == entry })
        changes.value++
        storage.delete(key(expected.id))
    }
}
