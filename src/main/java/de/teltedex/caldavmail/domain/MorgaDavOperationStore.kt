/*
 * Persistence contract keyed by user id: load returns one pending DAV operation or null, and
 * pending wraps it as a zero-or-one list.
 */
package de.teltedex.caldavmail.domain

interface MorgaDavOperationStore {
    suspend fun load(userId: String): MorgaDavPendingOperation?

    suspend fun save(userId: String, value: MorgaDavPendingOperation)

    suspend fun clear(userId: String)

    suspend fun pending(userId: String): List<MorgaDavPendingOperation> = listOfNotNull(load(userId))

    /**
     * Throws IllegalStateException unless an implementation overrides it.
     */
    fun forCollection(collectionId: String, epoch: Long): MorgaDavOperationStore {
        error("Dieses DAV-Journal unterstützt keine getrennten Bestände.")
    }
}
