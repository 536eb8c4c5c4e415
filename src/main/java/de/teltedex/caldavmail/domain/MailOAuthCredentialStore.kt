/*
 * Keeps one OAuth credential value per account in secure text storage, and subclasses define how a
 * value becomes string fields and back. Each record's key is the prefix plus a hash of the
 * trimmed, lowercased account key, and its first field repeats that normalized key. Every public
 * operation runs under one mutex, so a refresh's compare-and-replace cannot interleave with a save
 * or removal.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

abstract class MailOAuthCredentialStore<T>(
    private val storage: SecureTextStorage,
    private val prefix: String,
) {
    suspend fun load(accountKey: String): T? = mutex.withLock { read(accountKey) }

    suspend fun save(
        accountKey: String,
        credentials: T,
    ) {
        mutex.withLock { write(accountKey, credentials) }
    }

    suspend fun remove(accountKey: String) {
        mutex.withLock { storage.delete(key(accountKey)) }
    }

    suspend fun replaceAfterRefresh(
        accountKey: String,
        expected: T,
        refreshToken: String,
    ): Boolean =
        mutex.withLock {
            val current = read(accountKey) ?: return@withLock false
            // A false result tells the caller the stored credentials changed since it read them,
            // so its refreshed token is dropped.
            if (!sameAuthorization(current, expected)) return@withLock false
            val updated = refreshed(current, refreshToken)
            // Nothing is written when the encoded fields match, but the result is still true.
            if (encode(current) != encode(updated)) {
                write(accountKey, updated)
            }
            true
        }

    private fun normalized(accountKey: String): String = accountKey.trim().lowercase()

    private fun key(accountKey: String): String = "$prefix-${secureStorageKeyHash(normalized(accountKey))}"

    private suspend fun read(accountKey: String): T? {
        val raw = storage.read(key(accountKey)) ?: return null
        val fields = CollectionFields.decode(raw)
        // Throws IllegalArgumentException when the stored record names a different account than
        // the one asked for.
        require(fields.firstOrNull() == normalized(accountKey))
        return decode(fields.drop(1))
    }

    private suspend fun write(
        accountKey: String,
        credentials: T,
    ) {
        val fields = listOf(normalized(accountKey)) + encode(credentials)
        storage.write(key(accountKey), CollectionFields.encode(*fields.toTypedArray()))
    }

    protected abstract fun encode(credentials: T): List<String>

    protected abstract fun decode(fields: List<String>): T

    protected abstract fun refreshed(
        current: T,
        refreshToken: String,
    ): T

    protected abstract fun sameAuthorization(
        current: T,
        expected: T,
    ): Boolean

    private companion object {
        /**
         * Lives on the companion, so every store instance of every subclass shares this lock.
         */
        val mutex = Mutex()
    }
}
