/*
 * Adapts an EncryptedTextStore to the suspending SecureTextStorage interface, running each read,
 * write and delete on Dispatchers.IO so blocking store calls leave the caller's thread.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.EncryptedTextStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AndroidSecureTextStorage(private val store: EncryptedTextStore) : SecureTextStorage {
    override suspend fun read(name: String): String? = withContext(Dispatchers.IO) { store.read(name) }
    override suspend fun write(name: String, value: String) = withContext(Dispatchers.IO) { store.write(name, value) }
    override suspend fun delete(name: String) = withContext(Dispatchers.IO) { store.delete(name) }
}
