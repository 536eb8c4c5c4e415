/*
 * Publishes a locally stored calendar original to the cloud as base64-encoded part blobs plus one
 * manifest blob, and rebuilds it on download. Upload loads the document and publishes each slice
 * under the part scope. It then publishes a manifest holding the encoded local manifest and the
 * part ids under the manifest scope, and that id becomes the remote reference. Download either
 * checks a local copy by recomputing the manifest id without publishing, or fetches and validates
 * the manifest and its parts and then restores the bytes locally.
 */
package de.teltedex.caldavmail.domain

class CalendarOriginalDocumentSync(
    private val service: MorgaCloudService,
    private val session: MorgaCloudSession,
    private val key: String,
    private val local: CalendarOriginalDocuments,
    identityScope: String = session.userId,
) {
    private val blobs = CalendarAuthenticatedFileSync(
        service,
        session,
        key,
        identityScope,
    )

    suspend fun upload(reference: CalendarOriginalReference): CalendarOriginalRemoteReference =
        uploadWithFiles(reference).reference

    suspend fun uploadWithFiles(reference: CalendarOriginalReference): CalendarOriginalPublication {
        val document = local.load(reference)
        val ids = linkedSetOf<String>()
        // Each part id is collected as its part is published; the set keeps the first position of
        // each id, so a repeated id is listed once.
        val encodedManifest = cloudManifest(document) { part ->
            publish(part, PART_SCOPE).also { ids += it }
        }
        val manifest = publish(encodedManifest, MANIFEST_SCOPE)
        ids += manifest
        return CalendarOriginalPublication(
            CalendarOriginalRemoteReference(manifest, reference),
            ids.sorted(),
        )
    }

    private suspend fun cloudManifest(
        document: CalendarOriginalDocument,
        partId: suspend (String) -> String,
    ): String {
        val reference = document.reference
        val manifest = local.manifest(reference)
        val bytes = originalUtf8(document.text)
        val ids = manifest.parts.mapIndexed { index, part ->
            // Parts are laid out in consecutive 2 MiB slices of the document.
            val start = index * 2_097_152
            // Slices are base64-encoded before reaching the callback, so upload (publish) and
            // local verification (id only) derive ids from the same strings.
            val encoded = calendarOriginalBase64(
                bytes.copyOfRange(
                    start,
                    start + part.size,
                ),
            )
            partId(encoded)
        }
        val encodedManifest = CollectionFields.encode(
            "calendar-original-cloud-manifest-v1",
            manifest.encode(),
            *ids.toTypedArray(),
        )
        val manifestBytes = originalUtf8(encodedManifest)
        // Caps the manifest at 16,384 raw bytes before base64, so its download cap stays fixed; a
        // larger manifest throws IllegalArgumentException.
        require(
            manifestBytes.size <=
                16_384,
        )
        return calendarOriginalBase64(manifestBytes)
    }

    suspend fun download(
        reference: CalendarOriginalRemoteReference,
        preferLocal: Boolean = false,
    ): CalendarOriginalDocument {
        reference.validate()
        if (preferLocal) {
            // The local copy is accepted only if recomputing the whole manifest id reproduces the
            // stored reference id; otherwise this throws rather than falling back to the cloud.
            local.loadIfPresent(reference.document)?.let { document ->
                val manifestId = id(
                    cloudManifest(document) { part -> id(part, PART_SCOPE) },
                    MANIFEST_SCOPE,
                )
                require(manifestId == reference.id) {
                    "Das lokale Kalenderoriginal stimmt nicht mit Benutzer, Schl\u00fcssel und Cloudreferenz \u00fcberein."
                }
                return document
            }
        }
        val encoded = fetch(
            reference.id,
            MANIFEST_SCOPE,
            ((16_384 + 2) / 3) * 4,
        )
        val manifestBytes = encoded.calendarOriginalBytes()
        require(
            manifestBytes.size <=
                16_384,
        )
        val fields = CollectionFields.decode(
            manifestBytes.decodeToString(throwOnInvalidSequence = true),
        )
        require(
            fields.size == reference.document.parts + 2 &&
                fields[0] == "calendar-original-cloud-manifest-v1",
        )
        val manifest = CalendarOriginalManifest.decode(fields[1])
        require(manifest.reference == reference.document) {
            "Die Kalenderoriginal-Generation stimmt nicht \u00fcberein."
        }
        val ids = fields.drop(2)
        require(ids.all { it.matches(originalCloudId) })
        // The buffer is sized from the reference; parts whose decoded sizes overrun it make
        // copyInto throw.
        val bytes = ByteArray(reference.document.size)
        var position = 0
        manifest.parts.forEachIndexed { index, part ->
            val partId = ids[index]
            val maxEncodedBytes =
                ((part.size + 2) / 3) * 4
            val data = fetch(partId, PART_SCOPE, maxEncodedBytes)
            val decoded = checkedOriginalPart(data, part)
            decoded.copyInto(bytes, position)
            position += decoded.size
        }
        return local.restore(reference.document, bytes)
    }

    private suspend fun id(data: String, scope: String): String =
        blobs.id(data, scope)

    private suspend fun publish(data: String, scope: String): String =
        blobs.publish(data, scope)

    private suspend fun fetch(
        id: String,
        scope: String,
        maxEncodedBytes: Int,
    ): String = blobs.fetch(id, scope, maxEncodedBytes)

    private companion object {
        const val MANIFEST_SCOPE = "calendar-original-manifest-v1"
        const val PART_SCOPE = "calendar-original-part-v1"
    }
}
