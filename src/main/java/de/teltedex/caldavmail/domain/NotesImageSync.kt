/*
 * Moves a note's inline images out to encrypted calendar attachments and restores them on load.
 * externalize derives an ID for each distinct image from the user ID, the image data and the key,
 * uploads an encrypted blob only when none exists, and leaves a reference in the note. hydrate
 * reverses this: it fetches and decrypts each referenced attachment and recomputes its ID before
 * putting the data back. Both methods rely on the same service, session and key, so references can
 * be restored only with the key that produced them.
 */
package de.teltedex.caldavmail.domain

/**
 * Lagert Inline-Bilder einer Notiz als einzeln verschlüsselte Kalender-Anhänge aus. In der Notiz
 * bleiben nur Referenzen, die beim Laden nach Prüfung wieder durch die Bilddaten ersetzt werden.
 */
internal class NotesImageSync(
    private val service: MorgaCloudService,
    private val session: MorgaCloudSession,
    private val key: String
) {
    /** Ersetzt data:image/... durch stabile IDs und legt fehlende verschlüsselte Blobs an. */
    suspend fun externalize(id: String, payload: String): String {
        val note = NotesCodec.decode(NOTES_NAMESPACE, id, payload)
        // Duplicates are removed so each image is checked and uploaded once.
        val sources = NotesImages.sources(note).distinct()
        // Notes without images are returned as given, not re-encoded.
        if (sources.isEmpty()) return payload

        val replacements = linkedMapOf<String, String>()
        for (source in sources) {
            // This keeps the base64 body after the first comma of the data URL.
            val data = source.substringAfter(',')
            val imageId = service.calendarAttachmentId(session.userId, data, key)
            // A failed check aborts the call, but attachments already uploaded in earlier
            // iterations stay on the server.
            require(Regex("[a-f0-9]{64}").matches(imageId))
            if (!service.hasCalendarAttachment(session, imageId)) {
                val cipher = service.encryptVault(imageId, data, key)
                service.putCalendarAttachment(session, imageId, cipher)
            }
            // For example, "data:image/png;base64,..." gives "png", so the reference becomes
            // "morga-note-image:png:<id>".
            val kind = source.substringAfter("data:image/").substringBefore(';')
            replacements[source] = "$IMAGE_SCHEME$kind:$imageId"
        }
        return NotesCodec.encode(NotesImages.replace(note, replacements))
    }

    /** Ersetzt Serverreferenzen nach lokaler Integritätsprüfung wieder durch data:image/... */
    suspend fun hydrate(id: String, payload: String): String {
        val note = NotesCodec.decode(NOTES_NAMESPACE, id, payload, allowImageReferences = true)
        val refs = NotesImages.sources(note)
            .filter { it.startsWith(IMAGE_SCHEME) }
            .distinct()
        if (refs.isEmpty()) return payload

        val replacements = linkedMapOf<String, String>()
        for (ref in refs) {
            // The ID follows the last colon, and the kind sits between the scheme and the next
            // colon.
            val imageId = ref.substringAfterLast(':')
            val kind = ref.substringAfter(IMAGE_SCHEME).substringBefore(':')
            val cipher = service.getCalendarAttachment(session, imageId)
            require(cipher != null && cipher.vaultId == imageId)
            val data = service.openVaultWithKey(
                MorgaRemoteVault(cipher, 0L, "", emptyList()), key
            ).plaintext
            // Recomputing the ID from the decrypted data rejects content that does not match its
            // reference.
            require(service.calendarAttachmentId(session.userId, data, key) == imageId) {
                "Bildinhalt und Referenz stimmen nicht überein."
            }
            replacements[ref] = "data:image/$kind;base64,$data"
        }
        val hydrated = NotesImages.replace(note, replacements)
        NotesImages.validate(hydrated)
        return NotesCodec.encode(hydrated)
    }

    private companion object {
        const val NOTES_NAMESPACE = "notes.page"
        const val IMAGE_SCHEME = "morga-note-image:"
    }
}
