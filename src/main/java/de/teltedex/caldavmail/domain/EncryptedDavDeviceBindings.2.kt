package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedDavDeviceBindings {

    /**
     * Yields an empty list when no binding matches the device key.
     */
    suspend fun list(deviceKey: String): List<DavDeviceBinding> = lock.withLock {
        index()
            .filter { it.seed.source.deviceKey == deviceKey }
            .map { read(it) }
    }

    suspend fun get(id: String): DavDeviceBinding? = lock.withLock {
        // Returns null when no indexed entry has this id, so nothing is read.
        val entry = index().firstOrNull { it.seed.id == id } ?: return@withLock null
        read(entry)
    }

    private companion object {
        // Shared by all instances so reads and writes of the stored bindings never overlap.
        val lock = Mutex()
    }
}
