/*
 * Stores one MorgaCloudSession in SecureTextStorage under a fixed key, as a length-prefixed
 * string, and reads it back. save and clear increment the shared morgaCloudSessionChanges counter
 * so observers can react, while saveDuringRefresh writes without signalling. Encoding starts with
 * the version tag. When a prepared refresh token exists, two extra trailing fields are written,
 * and decoding detects them by checking for leftover input.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.update

class EncryptedMorgaCloudSessionStore(
    private val storage: SecureTextStorage
) : MorgaCloudSessionStore {
    override suspend fun load(): MorgaCloudSession? {
        // A missing key yields null, while a corrupt value or an unsupported version makes
        // decodeSession throw.
        return storage.read("morga-cloud-session-v1")?.let(::decodeSession)
    }

    override suspend fun save(session: MorgaCloudSession) {
        saveDuringRefresh(session)
        morgaCloudSessionChanges.update { it + 1 }
    }

    override suspend fun saveDuringRefresh(session: MorgaCloudSession) {
        storage.write("morga-cloud-session-v1", encodeSession(session))
    }

    override suspend fun clear() {
        storage.delete("morga-cloud-session-v1")
        morgaCloudSessionChanges.update { it + 1 }
    }

    // Each value is stored as "<length>:<value>", starting with the format version.
    private fun encodeSession(session: MorgaCloudSession): String =
        buildString {
            appendValue("morga-cloud-session-v1")
            appendValue(session.userId)
            appendValue(session.email)
            appendValue(session.displayName)
            appendValue(session.deviceId)
            appendValue(session.accessToken)
            // While a prepared token is pending, this slot stays empty and the real refresh token
            // moves to the trailing fields, so a reader that stops after accountPlan sees no
            // refresh token.
            appendValue(session.refreshToken.takeUnless { session.preparedRefreshToken.isNotEmpty() }.orEmpty())
            appendValue(session.accessExpiresAtEpochMillis.toString())
            appendValue(session.refreshExpiresAtEpochMillis.toString())
            appendValue(session.accountPlan)
            if (session.preparedRefreshToken.isNotEmpty()) {
                appendValue(session.refreshToken)
                appendValue(session.preparedRefreshToken)
            }
        }

    private fun decodeSession(raw: String): MorgaCloudSession {
        var index = 0
        fun readValue(): String {
            val separator = raw.indexOf(':', index)
            // Because the search starts at index, a missing colon gives -1, and the check rejects
            // it.
            require(separator >= index) { "Der MOrga-Cloud-Speicher ist beschädigt." }
            val length = raw.substring(index, separator).toIntOrNull()
                ?: error("Der MOrga-Cloud-Speicher ist beschädigt.")
            // Example: at index 0 of "3:abc", separator is 1 and length is 3, so the value is
            // "abc" and index becomes 5.
            require(length >= 0 && separator + 1 + length <= raw.length) {
                "Der MOrga-Cloud-Speicher ist beschädigt."
            }
            val value = raw.substring(separator + 1, separator + 1 + length)
            index = separator + 1 + length
            return value
        }
        require(readValue() == "morga-cloud-session-v1") {
            "Nicht unterstützte MOrga-Cloud-Speicherversion."
        }
        // accountPlan is read only if input remains, so data that ends after the refresh expiry
        // decodes with an empty plan.
        val primaryAccessToken = MorgaCloudSession(
            userId = readValue(),
            email = readValue(),
            displayName = readValue(),
            deviceId = readValue(),
            accessToken = readValue(),
            refreshToken = readValue(),
            accessExpiresAtEpochMillis = readValue().toLong(),
            refreshExpiresAtEpochMillis = readValue().toLong(),
            accountPlan = if (index < raw.length) readValue() else ""
        )
        // With no input left there is no prepared token; otherwise the two trailing fields replace
        // the empty refreshToken slot.
        if (index >= raw.length) return primaryAccessToken
        return primaryAccessToken.copy(
            refreshToken = readValue(),
            preparedRefreshToken = readValue()
        )
    }

    private fun StringBuilder.appendValue(value: String) {
        append(value.length).append(':').append(value)
    }
}
