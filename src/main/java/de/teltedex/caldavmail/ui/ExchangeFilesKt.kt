/*
 * Decodes exchange file bytes as strict UTF-8 and parses them on Dispatchers.Default, turning any
 * failure into an IllegalArgumentException with the caller's message. It also checks that backup
 * bytes match exactly.
 */
@file:JvmName("ExchangeFilesKt")

package de.teltedex.caldavmail.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun <T> parseExchangeFile(
    bytes: ByteArray,
    invalidFileMessage: String,
    parse: (String) -> T
): T = withContext(Dispatchers.Default) {
    try {
        // Malformed UTF-8 throws here and is reported as an invalid file.
        parse(bytes.decodeToString(throwOnInvalidSequence = true))
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown as is, so it is not reported as an invalid file.
        throw cancelled
    } catch (invalid: Exception) {
        throw IllegalArgumentException(invalidFileMessage, invalid)
    }
}

internal fun verifyExchangeBackup(expected: ByteArray, actual: ByteArray) {
    if (!expected.contentEquals(actual)) {
        throw IllegalStateException("contacts.upgrade_backup_verification_failed")
    }
}
