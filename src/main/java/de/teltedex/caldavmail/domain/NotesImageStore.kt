package de.teltedex.caldavmail.domain

import java.security.MessageDigest

/**
 * The notes collection store. Inline page images are kept out of the collection index: each image
 * is written once under its content hash, and the index holds a `morga-note-image:` reference in
 * its place. Reminder scheduling reads the small index ([indexSnapshot]) without loading image
 * data; every other caller sees the pages with their images put back.
 */
internal class NotesImageStore(
    private val index: EncryptedCollectionStore,
    private val storage: SecureTextStorage,
) : CollectionStore {
    /** The stored records as they are, image references included. */
    suspend fun indexSnapshot(): CollectionSnapshot = index.snapshot()

    override suspend fun snapshot(): CollectionSnapshot = index.snapshot().let { snapshot ->
        snapshot.copy(records = snapshot.records.map { hydrated(it) })
    }

    override suspend fun edit(type: String, id: String, payload: String, deleted: Boolean): CollectionRecord =
        hydrated(index.edit(type, id, externalize(type, id, payload), deleted))

    override suspend fun markDeleted(records: Set<Pair<String, String>>) = index.markDeleted(records)

    override suspend fun enable(type: String, ids: Set<String>, enabled: Boolean) = index.enable(type, ids, enabled)

    override suspend fun rewind() = index.rewind()

    override suspend fun insertNew(records: List<CollectionRecord>) =
        index.insertNew(records.map { it.copy(payload = externalize(it.type, it.id, it.payload)) })

    override suspend fun resolve(type: String, id: String, useRemote: Boolean) = index.resolve(type, id, useRemote)

    override suspend fun preserveConflict(type: String, id: String, payload: String): CollectionRecord =
        hydrated(index.preserveConflict(type, id, externalize(type, id, payload)))

    override suspend fun receive(type: String, id: String, remote: CollectionRemote) =
        index.receive(type, id, remote.copy(payload = externalize(type, id, remote.payload)))

    // The index compares the sent record with the stored one, so it gets the stored form.
    override suspend fun acknowledge(sent: CollectionRecord, revision: Long) =
        index.acknowledge(sent.copy(payload = externalize(sent.type, sent.id, sent.payload)), revision)

    override suspend fun advance(cursor: Long) = index.advance(cursor)

    /** Writes each inline image of a page once and returns the payload with references. */
    private suspend fun externalize(type: String, id: String, payload: String): String {
        if (type != NOTE_PAGE_TYPE || "data:image/" !in payload) return payload
        val note = NotesCodec.decode(type, id, payload)
        val replacements = LinkedHashMap<String, String>()
        NotesImages.sources(note).distinct().filter { it.startsWith("data:image/") }.forEach { source ->
            val data = source.substringAfter(',')
            val hash = MessageDigest.getInstance("SHA-256").digest(data.toByteArray())
                .joinToString("") { "%02x".format(it) }
            val name = "$IMAGE_PREFIX$hash"
            // Content-addressed: an image already stored is not written again.
            if (storage.read(name) == null) storage.write(name, data)
            replacements[source] = "$IMAGE_SCHEME${source.substringAfter("data:image/").substringBefore(';')}:$hash"
        }
        return NotesCodec.encode(NotesImages.replace(note, replacements))
    }

    private suspend fun hydrate(type: String, id: String, payload: String): String {
        if (type != NOTE_PAGE_TYPE || IMAGE_SCHEME !in payload) return payload
        val note = NotesCodec.decode(type, id, payload, true)
        val replacements = LinkedHashMap<String, String>()
        NotesImages.sources(note).distinct().filter { it.startsWith(IMAGE_SCHEME) }.forEach { reference ->
            val kind = reference.removePrefix(IMAGE_SCHEME).substringBefore(':')
            val data = storage.read("$IMAGE_PREFIX${reference.substringAfterLast(':')}")
                ?: error("Notizbild fehlt im lokalen Speicher.")
            replacements[reference] = "data:image/$kind;base64,$data"
        }
        return NotesCodec.encode(NotesImages.replace(note, replacements))
    }

    private suspend fun hydrated(record: CollectionRecord): CollectionRecord = record.copy(
        payload = hydrate(record.type, record.id, record.payload),
        conflict = record.conflict?.let { it.copy(payload = hydrate(record.type, record.id, it.payload)) },
    )

    private companion object {
        const val IMAGE_SCHEME = "morga-note-image:"
        const val IMAGE_PREFIX = "notes-image-v1-"
    }
}
