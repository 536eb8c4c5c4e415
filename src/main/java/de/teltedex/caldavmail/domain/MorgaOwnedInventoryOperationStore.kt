/*
 * Persists one pending inventory submission per user id.
 */
package de.teltedex.caldavmail.domain

interface MorgaOwnedInventoryOperationStore {
    suspend fun load(userId: String): MorgaOwnedInventorySubmission?
    suspend fun save(userId: String, operation: MorgaOwnedInventorySubmission)
    suspend fun clear(userId: String)
}
