/*
 * Suspending password storage keyed by account id; loading may return null.
 */
package de.teltedex.caldavmail.domain

interface CredentialStore {
    suspend fun loadPassword(accountId: String): String?
    suspend fun savePassword(accountId: String, password: String)
    suspend fun removePassword(accountId: String)
}
