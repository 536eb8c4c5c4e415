/*
 * Converts a stored calendar event payload between an inline form, where attachments carry base64
 * data, and an envelope holding the data-free event record plus one vault id per attachment.
 * externalize uploads each attachment, then reads it back and decrypts it to confirm it before
 * stripping the data. hydrate fetches each referenced blob, decrypts it and checks it against its
 * id. Both methods need the same session user and key, since the ids depend on them.
 */
package de.teltedex.caldavmail.domain

/** Moves calendar event attachments into encrypted vault blobs and keeps only their references in the stored event payload. */
class CalendarAttachmentSync(
    private val service: MorgaCloudService,
    private val session: MorgaCloudSession,
    private val key: String
) {
    suspend fun externalize(payload: String): String {
        val record = CalendarEventStoreCodec.decodeRecord(payload, 0L, false)
        // Events without attachments stay inline, and hydrate later passes them through because
        // they lack the envelope prefix.
        if (record.event.attachments.isEmpty()) return payload
        validateCalendarAttachments(record.event.attachments)
        val references = record.event.attachments.map { attachment ->
            val id = service.calendarAttachmentId(session.userId, attachment.base64Data, key)
            require(id.matches(Regex("[a-f0-9]{64}")))
            // Identical data for the same user and key gives the same id, so a blob that is
            // already stored is reused instead of uploaded again.
            if (!service.hasCalendarAttachment(session, id)) {
                service.putCalendarAttachment(session, id, service.encryptVault(id, attachment.base64Data, key))
            }
            // Any read-back failure throws before the inline data is dropped.
            val stored = requireNotNull(service.getCalendarAttachment(session, id))
            require(stored.vaultId == id)
            val opened = service.openVaultWithKey(MorgaRemoteVault(stored, 0L, "", emptyList()), key)
            require(opened.plaintext == attachment.base64Data) {
                "Der Terminanhang wurde nicht vollständig bestätigt."
            }
            id
        }
        // Attachment order is kept, so references[i] belongs to attachment i.
        val metadataOnly = record.copy(
            event = record.event.copy(attachments = record.event.attachments.map { it.copy(base64Data = "") })
        )
        return CollectionFields.encode(
            FORMAT,
            CalendarEventStoreCodec.encodeRecord(metadataOnly),
            *references.toTypedArray()
        )
    }

    suspend fun hydrate(payload: String): String {
        val envelope = decodeEnvelope(payload) ?: return payload
        val (record, ids) = envelope
        // Pairing by index is sound only because decodeEnvelope checked that the ref count equals
        // the attachment count.
        val attachments = record.event.attachments.mapIndexed { index, metadata ->
            val id = ids[index]
            val vault = requireNotNull(service.getCalendarAttachment(session, id))
            require(vault.vaultId == id)
            val data = service.openVaultWithKey(MorgaRemoteVault(vault, 0L, "", emptyList()), key).plaintext
            validateCalendarAttachmentData(data, metadata.size)
            // Recomputing the id from the decrypted data catches a blob that does not match its
            // reference.
            require(service.calendarAttachmentId(session.userId, data, key) == id) {
                "Dateiinhalt und Referenz stimmen nicht überein."
            }
            metadata.copy(base64Data = data)
        }
        validateCalendarAttachments(attachments)
        return CalendarEventStoreCodec.encodeRecord(record.copy(event = record.event.copy(attachments = attachments)))
    }

    companion object {
        private const val FORMAT = "calendar-event-attachments-v1"

        /**
         * Returns an empty list for a payload that is not an envelope.
         */
        internal fun fileReferences(payload: String): List<String> =
            decodeEnvelope(payload)?.second.orEmpty().distinct().sorted()

        private fun decodeEnvelope(payload: String): Pair<StoredCalendarEvent, List<String>>? {
            // Encoded envelopes start with the length-prefixed format field.
            if (!payload.startsWith("29:$FORMAT")) return null
            val fields = CollectionFields.decode(payload)
            require(fields.size >= 2 && fields[0] == FORMAT)
            val record = CalendarEventStoreCodec.decodeRecord(fields[1], 0L, false)
            val refs = fields.drop(2)
            // An envelope carries at most 20 references.
            require(refs.size == record.event.attachments.size && refs.size <= 20)
            require(refs.all { it.matches(Regex("[a-f0-9]{64}")) })
            return record to refs
        }
    }
}
