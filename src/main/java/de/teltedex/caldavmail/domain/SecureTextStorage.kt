/*
 * Suspending read, write and delete of text values by name.
 */
package de.teltedex.caldavmail.domain

interface SecureTextStorage {
    suspend fun read(name: String): String?
    suspend fun write(name: String, value: String)
    suspend fun delete(name: String)
}
