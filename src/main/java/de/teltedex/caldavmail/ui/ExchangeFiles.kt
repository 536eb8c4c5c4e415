/*
 * Reads and writes exchange files by type, with an optional verified write.
 */
package de.teltedex.caldavmail.ui

interface ExchangeFiles {
    suspend fun read(type: ExchangeFileType, maxBytes: Int): ByteArray?
    suspend fun write(type: ExchangeFileType, name: String, bytes: ByteArray): Boolean
    /**
     * Implementations that don't override this throw instead of writing.
     */
    suspend fun writeVerified(type: ExchangeFileType, name: String, bytes: ByteArray): Boolean =
        throw UnsupportedOperationException("contacts.upgrade_backup_verification_failed")
}
