/*
 * Parses and checks rich-text formatting stored as JSON with a single "ops" array, where each op
 * inserts either a text run or an image and may carry attributes. validate requires the text
 * inserts, joined, to equal the element's plain text plus one trailing newline, and limits
 * attributes to fixed value sets. replaceText applies a plain-text edit to that structure by
 * splitting runs around the changed span, then validates the result before returning the updated
 * element. operations is the shared parser both use.
 */
package de.teltedex.caldavmail.domain

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object NotesRichText {
    private val flags = setOf("bold", "italic", "underline", "strike")
    private val fonts = setOf("serif", "monospace", "arial", "times", "verdana")
    /**
     * Point sizes are held as strings such as "12pt" and compared with the attribute's string
     * content.
     */
    private val sizes = setOf(10, 12, 14, 16, 18, 20, 24, 28, 36, 48, 72).map { "${it}pt" }.toSet()

    /**
     * Rejects input over 30,000,000 characters before parsing. It also throws on any root other
     * than an object whose only key is "ops", holding 1 to 100,000 entries.
     */
    fun operations(raw: String): JsonArray {
        require(raw.length <= 30_000_000)
        val root = Json.parseToJsonElement(raw).jsonObject
        require(root.keys == setOf("ops"))
        val value = root.getValue("ops").jsonArray
        require(value.size in 1..100_000)
        return value
    }

    /**
     * An empty raw string means no formatting and passes for any text. Otherwise text inserts are
     * collected so that their concatenation can be compared with text at the end.
     */
    fun validate(raw: String, text: String, allowReferences: Boolean = false) {
        if (raw.isEmpty()) return
        val plain = StringBuilder()
        operations(raw).forEach { item ->
            val op = item.jsonObject
            require(op.keys.all { it == "insert" || it == "attributes" } && op.containsKey("insert"))
            val insert = op.getValue("insert")
            // Null and number inserts fail isString. Any insert that is not a primitive must be an
            // object whose only key is "image".
            if (insert is JsonPrimitive) {
                require(insert.isString)
                plain.append(insert.content)
            } else {
                val image = insert.jsonObject
                require(image.keys == setOf("image"))
                val source = image.getValue("image").jsonPrimitive.content
                // Reference sources pass only when allowReferences is true.
                require(isImage(source, allowReferences)) { "Ungültiges Notizbild." }
            }
            op["attributes"]?.jsonObject?.forEach { (key, value) ->
                val primitive = value.jsonPrimitive
                when {
                    key in flags -> require(!primitive.isString && primitive.booleanOrNull == true)
                    key == "font" -> require(primitive.content in fonts)
                    key == "size" -> require(primitive.content in sizes)
                    key == "header" -> require(
                        !primitive.isString && primitive.intOrNull in 1..6,
                    )

                    key == "indent" -> require(
                        !primitive.isString && primitive.intOrNull in 1..8,
                    )

                    key == "list" -> require(
                        primitive.content == "ordered" || primitive.content == "bullet",
                    )

                    // Width is allowed only on image embeds, from 10 to 100.
                    key == "imageWidth" -> require(
                        insert is JsonObject && !primitive.isString && primitive.intOrNull in 10..100,
                    )

                    else -> error("Unbekannte Textformatierung: $key")
                }
            }
        }
        // Example: text "ab" needs inserts that join to "ab\n".
        require(plain.toString() == "$text\n") { "Notiztext und Formatierung passen nicht zusammen." }
    }

    /**
     * matches requires the whole string to fit: either a base64 data URI for four image types, or,
     * with allowReferences, a type plus 64 lowercase hex characters.
     */
    fun isImage(src: String, allowReferences: Boolean = false): Boolean =
        src.matches(Regex("data:image/(png|jpeg|gif|webp);base64,[A-Za-z0-9+/]+={0,2}")) ||
            allowReferences && src.matches(Regex("morga-note-image:(png|jpeg|gif|webp):[a-f0-9]{64}"))

    /**
     * Newlines become spaces because the last op's closing newline is the only one the format
     * allows. Without formatting, only text is changed.
     */
    fun replaceText(element: NoteElement, value: String): NoteElement {
        val text = value.replace('\n', ' ')
        if (element.richText.isEmpty()) return element.copy(text = text)
        if (text == element.text) return element
        val operations = operations(element.richText)
        val previous = element.text
        // Common prefix and suffix keep the formatting of the unchanged text around the edit.
        var prefix = 0
        while (
            prefix < minOf(previous.length, text.length) &&
            previous[prefix] == text[prefix]
        ) {
            prefix += 1
        }
        // The suffix is bounded by length minus prefix so it never overlaps the prefix. Example:
        // "abc" to "abxc" gives prefix 2, then suffix 1 ("c"), so the replacement is "x".
        var suffix = 0
        while (
            suffix < minOf(
                previous.length - prefix,
                text.length - prefix,
            ) &&
            previous[previous.length - 1 - suffix] == text[text.length - 1 - suffix]
        ) {
            suffix += 1
        }

        val before = mutableListOf<JsonObject>()
        val after = mutableListOf<JsonObject>()
        var offset = 0
        // Attributes of the run that contains or touches the edit start. At a run boundary the
        // later run wins because each match overwrites.
        var inherited: JsonElement? = null
        operations.forEachIndexed { index, item ->
            val operation = item.jsonObject
            val insert = operation.getValue("insert")
            if (insert is JsonPrimitive) {
                val content = insert.content.let {
                    // Dropping the closing newline keeps offsets aligned with element.text. The
                    // newline is appended as its own run once this op is handled.
                    if (index == operations.lastIndex) it.dropLast(1) else it
                }
                if (
                    content.isNotEmpty() &&
                    offset <= prefix &&
                    offset + content.length >= prefix
                ) {
                    inherited = operation["attributes"]
                }
                // The edit's bounds in previous are mapped into this run and clamped. The text
                // before start stays ahead of the replacement and the text from end on follows it,
                // so a run lying wholly inside the edit drops out; take and drop only run when
                // they yield non-empty text.
                val start = (prefix - offset).coerceIn(0, content.length)
                val end = (previous.length - suffix - offset).coerceIn(0, content.length)
                if (start > 0) before += operation.withInsert(content.take(start))
                if (end < content.length) after += operation.withInsert(content.drop(end))
                offset += content.length
                if (index == operations.lastIndex) after += operation.withInsert("\n")
            } else {
                // Embeds add no length to offset. An embed inside the replaced span goes after it
                // and is kept.
                if (offset < prefix) before += operation else after += operation
            }
        }
        val replacement = text.substring(prefix, text.length - suffix)
        // The new text takes only inline style keys from the inherited run, not header, list or
        // indent. With no inherited run it has no attributes.
        val output = before + listOfNotNull(
            replacement.takeIf { it.isNotEmpty() }?.let { replacementText ->
                buildJsonObject {
                    put("insert", JsonPrimitive(replacementText))
                    inherited?.jsonObject
                        ?.filterKeys { it in flags || it == "font" || it == "size" }
                        ?.let { put("attributes", JsonObject(it)) }
                }
            },
        ) + after
        val rich = buildJsonObject { put("ops", JsonArray(output)) }.toString()
        // If the rebuilt ops no longer join to text plus newline, require throws and the element
        // is not updated.
        validate(rich, text)
        return element.copy(text = text, richText = rich)
    }

    /**
     * Keeps the op's attributes and swaps only its insert.
     */
    private fun JsonObject.withInsert(value: String) =
        JsonObject(this + ("insert" to JsonPrimitive(value)))
}
