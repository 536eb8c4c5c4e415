/*
 * Builds the plain-text and HTML payloads for copying a notes page to the clipboard. On checklist
 * pages each element becomes a marked preview line, and the HTML is an escaped list of those same
 * lines. On rich pages each text line gets list or heading numbering taken from its last rich-text
 * operation, and the HTML comes from a caller-supplied export. copyNotesPageContent combines both
 * and passes them to a writer, while notesCutRestriction reports which restriction, if any,
 * applies to cutting a page.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NoteElement
import de.teltedex.caldavmail.domain.NotesRichText
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import java.util.concurrent.CancellationException

/**
 * The optional chaining makes the script evaluate to null when window.morgaRich is absent.
 */
internal fun notesClipboardScript(imageLabel: String): String {
    return "window.morgaRich?.clipboardHtml(${jsString(imageLabel)}) ?? null"
}

/**
 * The script result arrives JSON-encoded, so null, malformed JSON, JSON null and non-string values
 * all yield null.
 */
internal fun notesClipboardHtmlResult(result: String?): String? {
    return (result?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() } as? JsonPrimitive)
        ?.takeIf { it.isString }
        ?.content
}

internal fun checklistClipboardHtml(lines: List<String>): String {
    // The ampersand is replaced first so that the entities added afterwards are not escaped a
    // second time.
    return lines.joinToString(prefix = "<ul>", postfix = "</ul>", separator = "") {
        "<li>${it.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")}</li>"
    }
}

internal fun richNotesClipboardText(
    elements: List<NoteElement>,
    text: (NoteElement) -> String,
): String {
    // These hold one counter per indent level, and indent is clamped to 0..8 to fit.
    val orderedPrefixes = IntArray(9)
    val headingPrefixes = IntArray(6)
    return elements.joinToString("\n") { item ->
        val attributes = item.richText
            .takeIf(String::isNotEmpty)
            ?.let {
                runCatching {
                    // An empty operation list or a non-object last operation throws here, which
                    // leaves the line unformatted.
                    NotesRichText.operations(it).last().jsonObject["attributes"]?.jsonObject
                }.getOrNull()
            }
        val indent = ((attributes?.get("indent") as? JsonPrimitive)?.intOrNull ?: 0)
            .coerceIn(0, orderedPrefixes.lastIndex)
        val prefix = when ((attributes?.get("list") as? JsonPrimitive)?.content) {
            "bullet" -> {
                // A bullet clears counters at its own depth and deeper, so ordered numbering below
                // it restarts.
                orderedPrefixes.fill(0, fromIndex = indent)
                "• "
            }
            "ordered" -> {
                orderedPrefixes.fill(0, fromIndex = indent + 1)
                // For example, ordered lines at indents 0, 1 and 0 give "1. ", "1.1. " and "2. ".
                // Zero counters are filtered out, so a first ordered line at indent 1 gives "1. ".
                orderedPrefixes[indent] += 1
                "${orderedPrefixes.take(indent + 1).filter { it > 0 }.joinToString(".")}. "
            }
            else -> {
                // A plain or heading line restarts all list numbering, but the heading counters
                // persist across lists.
                orderedPrefixes.fill(0, fromIndex = 0, toIndex = orderedPrefixes.size)
                val level = (attributes?.get("header") as? JsonPrimitive)?.intOrNull
                when {
                    level == null -> ""
                    level !in 1..headingPrefixes.size -> ""
                    else -> {
                        // For example, headers 1, 2, 2 and 1 give "1. ", "1.1 ", "1.2 " and "2. ".
                        // Zeros are kept, so a level-2 header with no earlier level 1 gives "0.1
                        // ".
                        headingPrefixes[level - 1] += 1
                        headingPrefixes.fill(0, fromIndex = level, toIndex = headingPrefixes.size)
                        val marker = headingPrefixes.take(level).joinToString(".")
                        "$marker${if (level == 1) ". " else " "}"
                    }
                }
            }
        }
        "\t".repeat(indent) + prefix + text(item)
    }
}

internal fun noteElementPreview(
    item: NoteElement,
    checklist: Boolean,
    imageLabel: String,
): String {
    val marker = if (checklist) if (item.checked) "☑ " else "☐ " else ""
    val image = if (item.hasClipboardImage()) " [$imageLabel]" else ""
    return marker + item.text + image
}

private fun NoteElement.hasClipboardImage(): Boolean {
    // A plain substring test on the raw rich text, without parsing it.
    return "\"image\"" in richText
}

internal fun NotesCutRestriction.translationKey(): String {
    return when (this) {
        NotesCutRestriction.PARAGRAPH_ASSOCIATIONS -> "notes.cut_paragraph_associations"
        NotesCutRestriction.INCOMPLETE_EXPORT -> "notes.cut_incomplete_export"
    }
}

internal fun notesCutRestriction(page: NoteDocument): NotesCutRestriction? {
    // An element whose fields, apart from id, richText, checked and text, differ from the defaults
    // triggers this check, and it takes precedence over INCOMPLETE_EXPORT.
    if (page.elements.any {
            it.copy(richText = "", checked = false, text = "") != NoteElement(id = it.id)
        }
    ) {
        return NotesCutRestriction.PARAGRAPH_ASSOCIATIONS
    }
    return NotesCutRestriction.INCOMPLETE_EXPORT.takeIf {
        // An image or checklist formatting cannot survive the plain copy.
        page.elements.any { it.hasClipboardImage() || page.checklist && it.richText.isNotEmpty() }
    }
}

internal suspend fun NotesClipboardSource.tryExportHtml(imageLabel: String): String? =
    try {
        // Waits at most 2000 ms. A missing exporter, a timeout or any exception gives null, while
        // cancellation is rethrown.
        withTimeoutOrNull(2_000) { exportHtml?.invoke(imageLabel) }
    } catch (cause: CancellationException) {
        throw cause
    } catch (e: Exception) {
        null
    }

suspend fun copyNotesPageContent(
    page: NoteDocument,
    imageLabel: String,
    exportHtml: suspend () -> String?,
    requireComplete: Boolean = false,
    write: suspend (String, String, String?, Boolean) -> Unit = { title, text, html, required ->
        copyNotesToClipboard(title, text, html, required)
    },
) {
    val (text, html) = if (page.checklist) {
        val lines = page.elements.map { noteElementPreview(it, checklist = true, imageLabel) }
        lines.joinToString("\n") to checklistClipboardHtml(lines)
    } else {
        // The export runs only for non-checklist pages.
        richNotesClipboardText(page.elements) { noteElementPreview(it, checklist = false, imageLabel) } to
            exportHtml()
    }
    // HTML is mandatory when a complete copy of formatted content is requested.
    val required = requireComplete && page.elements.any { it.richText.isNotEmpty() }
    // Throws IllegalStateException before anything is written.
    check(!required || html != null)
    write(page.title, text, html, required)
}
