package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DavDeviceCalendarSeed(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val participantAddresses: suspend (DavDeviceBinding) -> Set<String>,
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val writer: DavDeviceCalendarWriter = defaultDavDeviceCalendarWriter(),
) {
    private val bridge = DavDeviceBridge(bindings, deviceKey)

    // The binding must still be the same calendar seed of this device; anything else means it changed.
    private suspend fun current(id: String, generation: Long): DavDeviceBinding {
        // A deleted binding is treated as changed.
        val binding = bindings.get(id) ?: throw DavDeviceBindingChanged()
        // A binding whose initial seed is already complete also counts as changed, so a finished
        // seed is never copied again.
        if (
            binding.source.deviceKey != deviceKey ||
            binding.source.kind != DavDeviceKind.CALENDAR ||
            binding.generation != generation ||
            binding.phase != DavDevicePhase.SEEDING ||
            binding.initialSeedComplete
        ) {
            throw DavDeviceBindingChanged()
        }
        return binding
    }

    suspend fun copy(
        bindingId: String,
        generation: Long,
    ): DavDeviceCalendarSeedResult {
        // Mutex is not reentrant, so a copy started while another copy holds the lock, even on
        // this same instance, suspends until the first one ends.
        val copied = copyLock.withLock {
            withContext(Dispatchers.Default) {
                copyLocked(bindingId, generation)
            }
        }
        return copied
    }

    companion object {
        // Shared by all instances, so only one seed copy runs at a time.
        private val copyLock = Mutex()
    }
}
