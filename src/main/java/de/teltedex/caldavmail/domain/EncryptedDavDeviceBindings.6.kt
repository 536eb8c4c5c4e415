package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedDavDeviceBindings(
    private val storage: SecureTextStorage,
    private val changes: MutableStateFlow<Long> = MutableStateFlow(0L)
) {
    /** Forgets a stopping device binding whose container creation was never applied. */
    suspend fun forgetUncreated(expected: DavDeviceBinding) {
        lock.withLock {
            val entries = index()
            val target = entries.firstOrNull { it.seed.id == expected.id }
                ?: throw DavDeviceBindingChanged()
            if (!target.published) throw DavDeviceBindingChanged()
            // Rejects a stale caller copy rather than deleting newer state.
            if (read(target) != expected) {
                throw DavDeviceBindingChanged()
            }
            require(expected.phase == DavDevicePhase.STOPPING && expected.provider == null)
            require(
                expected.operations.all { operation ->
                    operation.kind == DavDeviceOperationKind.CREATE_CONTAINER &&
                        operation.state in setOf(DavDeviceOperationState.NOT_APPLIED, DavDeviceOperationState.SUSPENDED)
                }
            )
            val remaining = entries.filterNot { it == target }
            // Index is rewritten and the counter bumped before deletion, so a failing delete
            // leaves an unindexed record, never a dangling index entry.
            writeIndex(remaining)
            changes.value = changes.value + 1L
            storage.delete(key(expected.id))
        }
    }

    private data class Entry(val seed: DavDeviceBinding, val published: Boolean) {
        fun encode(): String = CollectionFields.encode(seed.encode(), published.toString())
    }

    companion object {
        /**
         * Shared by every instance, so all bindings objects serialize index edits on one mutex.
         */
        private val lock = Mutex()
    }
}
