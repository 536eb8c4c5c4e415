/*
 * Converts calendar file bytes to a hex SHA-256 digest and to Base64 text, and turns Base64 text
 * back into bytes.
 */
package de.teltedex.caldavmail.domain

import java.security.MessageDigest
import java.util.Base64

/**
 * Masking with 0xff keeps each byte in 0..255, so it becomes exactly two lowercase hex digits, 64
 * characters in total.
 */
fun calendarOriginalDigest(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

fun calendarOriginalBase64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

// Rejects input that does not re-encode to exactly the same text.
fun calendarOriginalBytes(base64: String): ByteArray {
    val decoded = Base64.getDecoder().decode(base64)
    require(Base64.getEncoder().encodeToString(decoded) == base64) { "Ungültige Kalenderdatei-Kodierung." }
    return decoded
}
