/*
 * Keeps calendar original texts as write-once files in a SecureTextStorage: the UTF-8 bytes are
 * cut into parts of at most 2 MiB, each stored base64-encoded, and a manifest listing every part's
 * size and digest is stored under the reference's fileId. One Mutex serializes publish, load,
 * loadIfPresent and restore, while the private Locked helpers expect the caller to hold it. Every
 * written part is read back and checked. Loading reassembles the parts and compares the whole
 * digest with the reference's generation before decoding and inspecting the text.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CalendarOriginalDocuments(
    private val files: SecureTextStorage,
) {
    /**
     * Mutex is not reentrant, so code already inside withLock must use the Locked helpers rather
     * than load or publish.
     */
    private val mutex = Mutex()

    suspend fun publish(
        text: String,
        previous: CalendarOriginalReference? = null,
        interpretationTimeZone: String = previous?.interpretationTimeZone?.takeIf(String::isNotEmpty)
            ?: calendarOriginalDefaultTimeZone(),
    ): CalendarOriginalDocument = mutex.withLock {
        val bytes = text.originalUtf8()
        val normalizedTimeZone = interpretationTimeZone.normalizeCalendarOriginalTimeZone()
        // When previous names a zone, the requested zone must normalize to the same value,
        // otherwise publish throws before anything is stored.
        previous?.interpretationTimeZone
            ?.takeIf(String::isNotEmpty)
            ?.let { required ->
                require(required.normalizeCalendarOriginalTimeZone() == normalizedTimeZone)
            }
        // Inspection runs before any write, so if it throws, storage stays untouched.
        val components = inspectCalendarOriginal(text, normalizedTimeZone)
        val generation = bytes.calendarOriginalDigest()
        // The previous original is loaded even when the generations differ, so a missing or
        // altered previous version makes the publish fail.
        previous?.let { reference ->
            val document = loadLocked(reference)
            // An unchanged digest returns the stored document without writing, but the texts must
            // also match exactly.
            if (reference.generation == generation) {
                require(document.text == text)
                return@withLock document
            }
        }
        // Each new generation gets a fresh fileId, so its files never collide with older ones,
        // while id stays that of previous.
        val fileId = "${newCalendarRecordId()}${newCalendarRecordId()}".replace("-", "")
        // Example: exactly 2,097,152 bytes gives (2,097,151 / 2,097,152) + 1 = 1 part, and one
        // byte more gives 2. Empty text gives (-1 / 2,097,152) + 1 = 1 part, because integer
        // division truncates toward zero.
        val reference = CalendarOriginalReference(
            id = previous?.id ?: fileId,
            generation = generation,
            size = bytes.size,
            // Stored in parts of at most 2 MiB each.
            parts = ((bytes.size - 1) / 2_097_152) + 1,
            fileId = fileId,
            interpretationTimeZone = normalizedTimeZone,
        )
        publishLocked(reference, bytes)
        CalendarOriginalDocument(reference, text, components)
    }

    suspend fun load(reference: CalendarOriginalReference): CalendarOriginalDocument =
        mutex.withLock { loadLocked(reference) }

    internal suspend fun loadIfPresent(reference: CalendarOriginalReference): CalendarOriginalDocument? = mutex.withLock {
        reference.validate()
        // Only a missing manifest yields null. A manifest whose parts are missing still throws in
        // loadLocked.
        files.read(manifestName(reference.fileId)) ?: return@withLock null
        loadLocked(reference)
    }

    /**
     * Takes no lock of its own. The stored manifest must carry exactly this reference.
     */
    internal suspend fun manifest(reference: CalendarOriginalReference): CalendarOriginalManifest {
        reference.validate()
        val manifest = CalendarOriginalManifest.decode(
            files.read(manifestName(reference.fileId))
                ?: error("Das Kalenderoriginal fehlt lokal."),
        )
        require(manifest.reference == reference)
        return manifest
    }

    internal suspend fun restore(
        reference: CalendarOriginalReference,
        bytes: ByteArray,
    ): CalendarOriginalDocument = mutex.withLock {
        reference.validate()
        // Foreign bytes are accepted only if their size and digest match the reference. They are
        // then stored under the reference's own fileId.
        require(bytes.size == reference.size && bytes.calendarOriginalDigest() == reference.generation)
        val text = bytes.decodeToString(throwOnInvalidSequence = true)
        val components = inspectCalendarOriginal(text, reference.interpretationTimeZone)
        publishLocked(reference, bytes)
        CalendarOriginalDocument(reference, text, components)
    }

    private suspend fun loadLocked(reference: CalendarOriginalReference): CalendarOriginalDocument {
        val manifest = manifest(reference)
        // More part bytes than reference.size make copyInto throw. Fewer leave zeros that the
        // digest check below rejects.
        val bytes = ByteArray(reference.size)
        var offset = 0
        manifest.parts.forEachIndexed { index, part ->
            val data = files.read(partName(reference.fileId, index))
                ?.checkedOriginalPart(part)
                ?: error("Ein Teil des Kalenderoriginals fehlt lokal.")
            data.copyInto(bytes, offset)
            offset += data.size
        }
        require(bytes.calendarOriginalDigest() == reference.generation) {
            "Das Kalenderoriginal ist unvollständig oder verändert."
        }
        val text = bytes.decodeToString(throwOnInvalidSequence = true)
        return CalendarOriginalDocument(
            reference,
            text,
            inspectCalendarOriginal(text, reference.interpretationTimeZone),
        )
    }

    private suspend fun publishLocked(reference: CalendarOriginalReference, bytes: ByteArray) {
        reference.validate()
        val parts = mutableListOf<CalendarOriginalPart>()
        // For 5 MiB of text: 3 parts, starting at 0, 2,097,152 and 4,194,304, with the last one 1
        // MiB long.
        repeat(reference.parts) { index ->
            val start = index * 2_097_152
            val end = minOf(bytes.size, start + 2_097_152)
            val data = bytes.copyOfRange(start, end)
            val part = CalendarOriginalPart(data.size, data.calendarOriginalDigest())
            val encoded = data.calendarOriginalBase64()
            immutableWrite(partName(reference.fileId, index), encoded)
            // Reading the part back confirms that storage holds exactly what was digested.
            files.read(partName(reference.fileId, index))
                ?.checkedOriginalPart(part)
                ?: error("Kalenderdatei wurde nicht gespeichert.")
            parts += part
        }
        val manifest = CalendarOriginalManifest(reference, parts)
        // The manifest is written after all parts are verified, so a present manifest implies
        // complete parts.
        immutableWrite(manifestName(reference.fileId), manifest.encode())
        require(manifest(reference) == manifest) {
            "Das Kalenderoriginal wurde nicht vollständig gespeichert."
        }
    }

    /**
     * Identical existing content counts as success, so a retried publish or restore reuses files
     * that are already written.
     */
    private suspend fun immutableWrite(name: String, value: String) {
        val existing = files.read(name)
        if (existing != null) {
            require(existing == value) {
                "Eine unveränderliche Kalenderdatei wurde verändert."
            }
            return
        }
        files.write(name, value)
    }

    private fun manifestName(id: String) = "calendar-original-$id-manifest"
    private fun partName(id: String, index: Int) = "calendar-original-$id-part-$index"
}

/** The receiver forms the document store above is written in; the same rules as the plain ones. */
private fun String.originalUtf8(): ByteArray = originalUtf8(this)

private fun String.normalizeCalendarOriginalTimeZone(): String = normalizeCalendarOriginalTimeZone(this)

internal fun ByteArray.calendarOriginalDigest(): String = calendarOriginalDigest(this)

internal fun ByteArray.calendarOriginalBase64(): String = calendarOriginalBase64(this)

private fun String.checkedOriginalPart(part: CalendarOriginalPart): ByteArray = checkedOriginalPart(this, part)
