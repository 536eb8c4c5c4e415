/*
 * Suspending load, save and clear of a single MorgaVaultState; the result of load is nullable.
 */
package de.teltedex.caldavmail.domain

interface MorgaVaultStateStore {
    suspend fun load(): MorgaVaultState?
    suspend fun save(state: MorgaVaultState)
    suspend fun clear()
}
