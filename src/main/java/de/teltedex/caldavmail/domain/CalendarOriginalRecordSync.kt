/*
 * Converts calendar event records between their local collection form and encrypted cloud sync
 * records, in both directions. externalize checks a record against its linked original document
 * and uploads that document. It then encrypts the attachment metadata either as a plain vault
 * (format 1) or in an envelope that also carries the original reference (format 2). hydrate
 * reverses this: it decrypts, unpacks the envelope, downloads each remote original at most once
 * and checks that the event still matches its original. The upload, download and validation caches
 * keep their contents across calls on the same instance.
 */
package de.teltedex.caldavmail.domain

import kotlin.math.max

/** Converts between local calendar records and encrypted cloud records, syncing their calendar originals. */
class CalendarOriginalRecordSync(
    private val service: MorgaCloudService,
    private val session: MorgaCloudSession,
    private val key: String,
    private val local: CalendarOriginalDocuments,
    private val preferLocalOriginals: Boolean = false,
) {
    private val files = CalendarOriginalDocumentSync(service, session, key, local)
    private val attachments = CalendarAttachmentSync(service, session, key)
    /**
     * Records that point to the same local document reuse the first upload's remote reference, so
     * each document is uploaded at most once per instance.
     */
    private val uploaded = mutableMapOf<CalendarOriginalReference, CalendarOriginalRemoteReference>()
    /**
     * Holds remote references already fetched; later records with the same reference skip the
     * download.
     */
    private val downloaded = mutableSetOf<CalendarOriginalRemoteReference>()
    /**
     * Only one document's projections are cached, so records that alternate between two documents
     * reload each one every time.
     */
    private var validatedReference: CalendarOriginalReference? = null
    private var projections = emptyMap<CalendarOriginalComponent, CalendarEvent>()

    suspend fun externalize(record: CollectionRecord): MorgaSyncChange {
        require(record.type == "calendar.event")
        val decoded = CalendarEventStoreCodec.decodeRecord(record.payload, record.revision, record.deleted)
        require(decoded.recordId == record.id)
        val link = decoded.original
        require(record.minimumFormatVersion in 1..2) { "Nicht unterstütztes Kalender-Mindestformat." }
        // Non-deleted records need an original link unless their minimum format is 1.
        require(record.deleted || link != null || record.minimumFormatVersion == 1) {
            "Für diesen Datensatz fehlen die erforderlichen Kalenderoriginaldaten."
        }
        // Deletions carry no cipher; their format is raised to 2 when a link exists, e.g. minimum
        // 1 with a link gives max(1, 2) = 2.
        if (record.deleted) {
            return MorgaSyncChange(
                record.type,
                record.id,
                record.revision,
                true,
                null,
                max(record.minimumFormatVersion, if (link == null) 1 else 2),
            )
        }
        // Validation runs before the upload, so an event that does not match its original never
        // causes its document to be uploaded.
        link?.let { validateOriginal(decoded) }
        val originalReference = link?.let {
            uploaded.getOrElse(it.document) {
                files.upload(it.document).also { reference -> uploaded[it.document] = reference }
            }
        }
        val metadata = attachments.externalize(record.payload)
        val cipher = if (originalReference == null) {
            service.encryptVault(record.id, metadata, key)
        } else {
            service.encryptCalendarOriginal(
                record.id,
                CollectionFields.encode(FORMAT, metadata, originalReference.encode()),
                key,
            )
        }
        val format = if (originalReference == null) 1 else 2
        // Guards that the service encrypted under the same record id and in the format chosen
        // above.
        require(cipher.vaultId == record.id && cipher.formatVersion == format)
        return MorgaSyncChange(
            record.type,
            record.id,
            record.revision,
            false,
            cipher,
            format,
            fileIds = CalendarAttachmentSync.fileReferences(metadata),
        )
    }

    suspend fun hydrate(record: MorgaSyncRecord): CollectionRemote {
        require(record.type == "calendar.event" && record.formatVersion in 1..2) {
            "Nicht unterstütztes Kalender-Cloudformat."
        }
        if (record.deleted) {
            require(record.cipher == null)
            return CollectionRemote(record.revision, "", true, record.formatVersion)
        }
        val cipher = requireNotNull(record.cipher)
        require(cipher.vaultId == record.id && cipher.formatVersion == record.formatVersion)
        val wrapper = if (record.formatVersion == 2) {
            val fields = CollectionFields.decode(service.openCalendarOriginal(record.id, cipher, key))
            // The envelope fields are, in order, the format tag, the attachment metadata and the
            // encoded original reference.
            require(fields.size == 3 && fields[0] == FORMAT) { "Ungültiger Kalenderoriginal-Umschlag." }
            CalendarOriginalRemoteReference.decode(fields[2]) to attachments.hydrate(fields[1])
        } else {
            val vault = MorgaRemoteVault(cipher, record.revision, "", emptyList())
            null to attachments.hydrate(service.openVaultWithKey(vault, key).plaintext)
        }
        val (original, payload) = wrapper
        val decoded = CalendarEventStoreCodec.decodeRecord(payload, record.revision, deleted = false)
        require(decoded.recordId == record.id)
        if (original == null) {
            require(decoded.original == null) {
                "Eine Originalreferenz benötigt das gebundene Kalenderformat."
            }
            return CollectionRemote(record.revision, payload, false, record.formatVersion)
        }
        require(decoded.original?.document == original.document) {
            "Originaldatei und Kalenderdatensatz sind verschieden zugeordnet."
        }
        // A repeated reference passes null, so validateOriginal uses its cached projections or
        // falls back to local.load.
        val document = if (original !in downloaded) {
            files.download(original, preferLocalOriginals).also { downloaded += original }
        } else {
            null
        }
        validateOriginal(decoded, document)
        return CollectionRemote(record.revision, payload, false, record.formatVersion)
    }

    private suspend fun validateOriginal(
        record: StoredCalendarEvent,
        document: CalendarOriginalDocument? = null,
    ) {
        val link = requireNotNull(record.original)
        // Rebuilds projections only when the linked document differs from the last one validated.
        if (validatedReference != link.document) {
            val file = document ?: local.load(link.document)
            require(file.reference == link.document)
            // zip pairs components with events by position and drops unmatched entries on the
            // longer side.
            projections = file.components.zip(readEvents(file)).toMap()
            validatedReference = file.reference
        }
        // A component missing from the file yields null here, so the check fails.
        require(projections[link.component]?.originalProjection() == record.event.originalProjection()) {
            "Termindaten und Kalenderoriginal stimmen nicht überein."
        }
    }

    private companion object {
        /**
         * Written as the first envelope field and checked during hydrate.
         */
        const val FORMAT = "calendar-event-original-v1"
    }
}
