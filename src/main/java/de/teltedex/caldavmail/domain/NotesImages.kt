/*
 * Collects, checks and rewrites the image strings found under insert.image in the rich-text
 * operations of a note's elements. validate uses sources to get the images, limits how many there
 * are, and adds up the decoded sizes of inline images. It accepts morga-note-image: references
 * only when the caller allows them. replace swaps sources by exact map lookup.
 */
package de.teltedex.caldavmail.domain

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal object NotesImages {
    /**
     * Duplicates are kept, so an image inserted twice counts twice in validate.
     */
    fun sources(note: NoteDocument): List<String> = note.elements
        .filter { it.richText.isNotEmpty() }
        .flatMap { element ->
            NotesRichText.operations(element.richText).mapNotNull { operation ->
                operation.jsonObject["insert"]?.let { insert ->
                    (insert as? JsonObject)?.get("image")?.jsonPrimitive?.content
                }
            }
        }

    fun validate(note: NoteDocument, allowReferences: Boolean = false) {
        val sources = sources(note)
        require(sources.size <= 20) {
            "Höchstens 20 Bilder je Blatt sind möglich."
        }
        // This is a Long so that adding many Int sizes cannot overflow before the limit check.
        var total = 0L
        sources.forEach { source ->
            if (source.startsWith("morga-note-image:")) {
                // References add nothing to total; when allowReferences is false, any reference
                // fails.
                require(allowReferences && NotesRichText.isImage(source, true))
            } else {
                total += validateNoteImage(source)
            }
        }
        // Only inline images count toward this limit; for example, two 12,000,000-byte images sum
        // to 24,000,000 and fail.
        require(total <= 20_971_520L) {
            "Bilder eines Blatts dürfen zusammen höchstens 20 MB groß sein."
        }
    }

    fun replace(note: NoteDocument, replacements: Map<String, String>): NoteDocument = note.copy(
        elements = note.elements.map { element ->
            if (element.richText.isEmpty()) {
                element
            } else {
                var changed = false
                val operations = NotesRichText.operations(element.richText).map { operation ->
                    val source = (operation.jsonObject["insert"] as? JsonObject)
                        ?.get("image")
                        ?.jsonPrimitive
                        ?.content
                    val replacement = source?.let { replacements[it] }
                    // A source that maps to itself leaves the operation, and possibly the whole
                    // element, untouched.
                    if (replacement == null || replacement == source) {
                        operation
                    } else {
                        changed = true
                        // Map plus replaces the insert entry and keeps the operation's other keys.
                        JsonObject(
                            operation.jsonObject + ("insert" to buildJsonObject {
                                put("image", replacement)
                            }),
                        )
                    }
                }
                if (changed) {
                    element.copy(
                        richText = buildJsonObject { put("ops", JsonArray(operations)) }.toString(),
                    )
                } else {
                    element
                }
            }
        },
    )
}
