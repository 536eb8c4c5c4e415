/*
 * Replaces inline base64 image data URIs in message HTML with placeholder URLs naming images saved
 * through AndroidStorageEnvironment, and exposes that environment's context and encrypted text
 * store. initializeSecureStorage stores the application context that
 * secureStorageApplicationContext returns.
 */
package de.teltedex.caldavmail.domain

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal const val KEY_ALIAS = "de.example.morga.master.v1"

/**
 * Moves inline base64 `data:image/` payloads of the HTML into locally stored images keyed by
 * their SHA-256 hash and points the HTML at those stored images instead.
 */
suspend fun migrateLegacyMessageResources(content: LoadedMessageContent): LoadedMessageContent =
    withContext(Dispatchers.Default) {
        val source = content.html
        // With no marker there is nothing to migrate, so the same content instance is returned.
        if (!source.contains("data:image/", ignoreCase = true)) return@withContext content
        var searchStart = 0
        var copiedStart = 0
        // Stays null until an image is saved, so HTML with no migrated image returns the original
        // content.
        var builder: StringBuilder? = null
        while (searchStart < source.length) {
            val dataStart = source.indexOf("data:image/", searchStart, ignoreCase = true)
            if (dataStart < 0) break
            val mimeEnd = source.indexOf(";base64,", dataStart, ignoreCase = true)
            // The ';base64,' marker must start 10 to 128 characters after 'data:image/'. For
            // 'data:image/png;base64,' that gap is 14. A missing marker (-1) also fails, and the
            // search then skips past the 11-character prefix.
            if (mimeEnd > dataStart + 128 || mimeEnd < dataStart + 10) {
                searchStart = dataStart + 11
                continue
            }
            val payloadStart = mimeEnd + 8
            var payloadEnd = payloadStart
            // The payload runs over base64 characters, including CR and LF line breaks.
            while (payloadEnd < source.length && source[payloadEnd].isBase64ResourceCharacter()) {
                payloadEnd += 1
            }
            if (payloadEnd <= payloadStart) {
                searchStart = payloadStart
                continue
            }
            // A decode failure or an empty result leaves this URI unchanged.
            val bytes = runCatching {
                Base64.decode(source.substring(payloadStart, payloadEnd), Base64.DEFAULT)
            }.getOrNull()
                ?.takeIf { it.isNotEmpty() }
            if (bytes != null) {
                // Skipping the 5 characters of 'data:' yields a type such as 'image/png'.
                val mimeType = source.substring(dataStart + 5, mimeEnd).lowercase(Locale.ROOT)
                val key = bytes.sha256Hex()
                val controller = runCatching {
                    AndroidStorageEnvironment.saveRenderImage(key, mimeType, bytes)
                }
                // Only after a successful save is the whole URI, from 'data:' to the payload end,
                // replaced by the placeholder URL plus the hash.
                if (controller.isSuccess) {
                    val output = builder ?: StringBuilder(minOf(source.length, 2_000_000)).also {
                        builder = it
                    }
                    output.append(source, copiedStart, dataStart)
                    output.append("https://mail.invalid/_morga_image/").append(key)
                    copiedStart = payloadEnd
                }
            }
            searchStart = payloadEnd
        }
        val output = builder
        if (output == null) return@withContext content
        // Copies the text after the last replaced payload.
        output.append(source, copiedStart, source.length)
        content.copy(html = output.toString())
    }

private fun Char.isBase64ResourceCharacter(): Boolean =
    isLetterOrDigit() || this == '+' || this == '/' || this == '=' || this == '\r' || this == '\n'

/**
 * Each byte becomes two lowercase hex digits, giving a 64-character key.
 */
private fun ByteArray.sha256Hex(): String = MessageDigest.getInstance("SHA-256")
    .digest(this)
    .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }

fun initializeSecureStorage(context: Context) {
    AndroidStorageEnvironment.context = context.applicationContext
}

fun secureStorageApplicationContext(): Context? = AndroidStorageEnvironment.context

fun platformSecureTextStorage(): SecureTextStorage = AndroidSecureTextStorage(AndroidStorageEnvironment.store())
