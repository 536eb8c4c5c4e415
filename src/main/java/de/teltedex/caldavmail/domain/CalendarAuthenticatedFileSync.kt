/*
 * Stores and reads encrypted calendar attachments under content-derived ids. id derives the id
 * from the data, the scope joined with the fixed identity scope, and the key. publish uploads only
 * when that id is absent, then reads it back through fetch. fetch decrypts and rechecks both the
 * size and the id.
 */
package de.teltedex.caldavmail.domain

class CalendarAuthenticatedFileSync(
    private val service: MorgaCloudService,
    private val session: MorgaCloudSession,
    private val key: String,
    private val identityScope: String
) {
    suspend fun id(data: String, scope: String): String = service.calendarAttachmentId(
        "$scope:$identityScope",
        data,
        key
    ).also { require(Regex("[a-f0-9]{64}").matches(it)) }

    suspend fun publish(data: String, scope: String): String {
        val vaultId = id(data, scope)
        if (!service.hasCalendarAttachment(session, vaultId)) {
            val value = service.encryptVault(vaultId, data, key)
            require(value.vaultId == vaultId)
            service.putCalendarAttachment(session, vaultId, value)
        }
        // The read-back verifies the stored copy, and data.length caps the expected size.
        fetch(vaultId, scope, data.length)
        return vaultId
    }

    suspend fun fetch(id: String, scope: String, maxEncodedBytes: Int): String {
        val encrypted = requireNotNull(service.getCalendarAttachment(session, id))
        require(encrypted.vaultId == id)
        // Base64 length bound: for example, 10 bytes allow ((10+2)/3)*4 = 16 characters.
        require(encrypted.cipherText.length <= ((maxEncodedBytes + 2) / 3) * 4)
        val data = service.openVaultWithKey(
            MorgaRemoteVault(encrypted, 0L, "", emptyList()),
            key
        ).plaintext
        require(data.length <= maxEncodedBytes && this.id(data, scope) == id) {
            "Die Kalenderdatei stimmt nicht mit Schlüssel, Namespace und Referenz überein."
        }
        return data
    }
}
