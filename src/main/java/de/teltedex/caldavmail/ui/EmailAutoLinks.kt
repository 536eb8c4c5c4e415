/*
 * Adds anchor links to web addresses and e-mail addresses found in the text of an HTML fragment.
 * linkifyEmailText walks the markup and copies tags, comments and the bodies of style, script,
 * textarea, title and head elements unchanged. It hands each text run that lies outside an anchor
 * to autoLinkEmailTextNode. That function decodes entities into a parse copy while recording raw
 * offsets, finds candidates with autoMailLink, trims them with emailTextLinkEnd and wraps the
 * matching raw slice in an anchor. emailLinkEntity supplies the decoded characters for named and
 * numeric entities.
 */
package de.teltedex.caldavmail.ui

import kotlin.ranges.coerceAtLeast
import kotlin.text.Regex
import kotlin.text.RegexOption

// Matches http(s) links, www. hosts and e-mail addresses in plain text.
private val autoMailLink = Regex(
    "(?i)(?<![\\p{L}\\p{N}_.%+@-])" +
    "(?:https?://[^\\s\\p{Z}\\p{C}<>\"'`]+|" +
    "www\\.[^\\s\\p{Z}\\p{C}<>\"'`]+|" +
    "[\\p{L}\\p{N}._%+-]+@[\\p{L}\\p{N}](?:[\\p{L}\\p{N}.-]*\\.)[\\p{L}]{2,63}" +
    "(?![\\p{L}\\p{N}_@-]|\\.[\\p{L}\\p{N}_-])" +
    ")"
)
private val abbreviatedMailWebHost =
    Regex("(?i)^www\\.[\\p{L}\\p{N}-]+(?:\\.[\\p{L}\\p{N}-]+)+")
/**
 * Group 1 holds the slash of a closing tag and group 2 the tag name; declarations such as
 * "<!DOCTYPE" or a '<' followed by a non-letter do not match, which leaves the name null.
 */
private val emailHtmlTagName = Regex("^<\\s*(/?)\\s*([a-z][\\w:-]*)", RegexOption.IGNORE_CASE)

// HTML entities that are decoded before links are searched for.
private val emailTextEntity = Regex(
    "&(?:#x[0-9a-f]+|#[0-9]+|amp|lt|gt|quot|apos|nbsp|Tab|NewLine);",
    RegexOption.IGNORE_CASE
)

fun linkifyEmailText(html: String): String {
    val out = StringBuilder(html.length)
    var index = 0
    // Counts open <a> elements; text is linkified only while this is zero, and a stray closing tag
    // cannot push it below zero.
    var anchorDepth = 0
    while (index < html.length) {
        if (html[index] != '<') {
            val next = html.indexOf('<', index).takeIf { it >= 0 } ?: html.length
            val text = html.substring(index, next)
            out.append(if (anchorDepth > 0) text else autoLinkEmailTextNode(text))
            index = next
            continue
        }
        if (html.startsWith("<!--", index)) {
            // An unterminated comment copies everything to the end of the input.
            val next = html.indexOf("-->", index + 4).let { if (it < 0) html.length else it + 3 }
            out.append(html, index, next)
            index = next
            continue
        }
        var quote: Char? = null
        var tagIndex = index + 1
        // Finds the closing '>' while skipping any '>' inside quoted attribute values; with no '>'
        // at all, the tag runs to the end of the input.
        while (tagIndex < html.length) {
            val character = html[tagIndex++]
            if (quote != null) {
                if (character == quote) quote = null
            } else if (character == '\'' || character == '"') {
                quote = character
            } else if (character == '>') {
                break
            }
        }
        val tag = html.substring(index, tagIndex)
        val matched = emailHtmlTagName.find(tag)
        val name = matched?.groupValues?.get(2)?.lowercase()
        val closing = matched?.groupValues?.get(1) == "/"
        out.append(tag)
        index = tagIndex
        // A null name, from a declaration or an unmatched '<', takes neither branch.
        if (!closing && name in setOf("style", "script", "textarea", "title", "head")) {
            // The content of these elements is copied unchanged up to the closing tag.
            val close = Regex("</\\s*$name\\s*>", RegexOption.IGNORE_CASE).find(html, index)
            // If no closing tag follows, the rest of the input is copied verbatim.
            val next = close?.range?.last?.plus(1) ?: html.length
            out.append(html, index, next)
            index = next
        } else if (name == "a") {
            anchorDepth = if (closing) (anchorDepth - 1).coerceAtLeast(0) else anchorDepth + 1
        }
    }
    return out.toString()
}

private fun autoLinkEmailTextNode(source: String): String {
    if (!source.contains("://") &&
        !source.contains("www.", ignoreCase = true) &&
        !source.contains('@') &&
        !source.contains('&')
    ) return source

    // Links are searched for in the entity-decoded text; rawOffsets maps each
    // decoded offset back to its offset in the raw source.
    val decoded = StringBuilder(source.length)
    val rawOffsets = IntArray(source.length + 1)
    var index = 0
    while (index < source.length) {
        // matchAt accepts only an entity beginning exactly at index; unknown or out-of-range
        // entities yield null and are copied one raw character at a time.
        val entity = if (source[index] == '&') emailTextEntity.matchAt(source, index) else null
        val replacement = entity?.value?.let(::emailLinkEntity)
        rawOffsets[decoded.length] = index
        if (replacement != null) {
            // Each character of a replacement maps back to the entity's first raw offset. For
            // "&amp;" at raw 3, decoded offset 3 maps to 3 and offset 4 maps to 8.
            for (value in replacement) rawOffsets[decoded.length] = index.also { decoded.append(value) }
            index += requireNotNull(entity).value.length
        } else {
            index++
            decoded.append(source[index - 1])
        }
        rawOffsets[decoded.length] = index
    }
    val parseSource = decoded.toString()

    val out = StringBuilder(source.length)
    var copied = 0
    for (match in autoMailLink.findAll(parseSource)) {
        val start = match.range.first
        // The regex match can include trailing punctuation or closing brackets that belong to the
        // sentence, so the end is trimmed before any checks.
        var end = emailTextLinkEnd(parseSource, start, match.range.last + 1)
        val candidate = parseSource.substring(start, end)
        val isWeb = candidate.startsWith("http://", ignoreCase = true) ||
            candidate.startsWith("https://", ignoreCase = true)
        val isAbbreviatedWeb = candidate.startsWith("www.", ignoreCase = true)
        // Only web links and candidates containing '@' are linked.
        if (!isWeb && !isAbbreviatedWeb && '@' !in candidate) continue
        if (isWeb) {
            val host = candidate.substringAfter("://").substringBefore('/')
                .substringBefore('?').substringBefore('#')
            if (host.isEmpty()) continue
        }
        if (isAbbreviatedWeb && !abbreviatedMailWebHost.containsMatchIn(candidate)) continue

        // Offsets are found in the decoded text, but the slice comes from the raw source, so
        // entities inside a link keep their original encoding in both the href and the link text.
        val rawStart = rawOffsets[start]
        val rawEnd = rawOffsets[end]
        val raw = source.substring(rawStart, rawEnd)
        val href = (when {
            isAbbreviatedWeb -> "https://"
            isWeb -> ""
            else -> "mailto:"
        } + raw).replace("\"", "&quot;")
            .replace("<", "&lt;").replace(">", "&gt;")

        out.append(source, copied, rawStart).append("<a href=\"").append(href)
            .append("\">").append(raw).append("</a>")
        copied = rawEnd
    }
    // Copies the text after the last link.
    out.append(source, copied, source.length)
    return out.toString()
}

// Trims trailing punctuation and unbalanced closing brackets from a link.
fun emailTextLinkEnd(text: String, start: Int, endExclusive: Int): Int {
    var end = endExclusive
    val extraClosing = IntArray(3) // parentheses, brackets, braces
    // Each counter ends as closers minus openers within the link, so a positive value means that
    // many closers are unmatched.
    for (index in start until end) {
        when (text[index]) {
            '(' -> extraClosing[0]--
            ')' -> extraClosing[0]++
            '[' -> extraClosing[1]--
            ']' -> extraClosing[1]++
            '{' -> extraClosing[2]--
            '}' -> extraClosing[2]++
        }
    }
    while (end > start) {
        val character = text[end - 1]
        val closingIndex = when (character) {
            ')' -> 0
            ']' -> 1
            '}' -> 2
            else -> -1
        }
        if (character in ".,;:!?”’»") { end--; continue }
        if (closingIndex < 0 || extraClosing[closingIndex] <= 0) break
        extraClosing[closingIndex]--
        end--
    }
    return end
}

private fun emailLinkEntity(entity: String): String? {
    // Strips the leading '&' and the trailing ';'.
    val name = entity.substring(1, entity.length - 1)
    return when (name.lowercase()) {
        "amp" -> "&"
        "lt" -> "<"
        "gt" -> ">"
        "quot" -> "\""
        "apos" -> "'"
        "nbsp" -> "\u00A0"
        "tab" -> "\t"
        "newline" -> "\n"
        else -> {
            val value = when {
                // Hex or decimal character references; digits too large for an Int give null,
                // which leaves the entity undecoded.
                name.startsWith("#x", ignoreCase = true) -> name.substring(2).toIntOrNull(16)
                else -> name.removePrefix("#").toIntOrNull()
            } ?: return null
            // Zero, values past U+10FFFF and lone surrogate code points are rejected.
            if (value !in 1 until 0x110000 || value in 0xD800..0xDFFF) null
            else if (value <= 0xFFFF) value.toChar().toString()
            else {
                // Code points above U+FFFF become a UTF-16 surrogate pair: 0x1F600 gives scalar
                // 0xF600, high 0xD800 + 0x3D = 0xD83D and low 0xDC00 + 0x200 = 0xDE00.
                val scalar = value - 0x10000
                String(charArrayOf(
                    (0xD800 + scalar / 0x400).toChar(),
                    (0xDC00 + scalar % 0x400).toChar()
                ))
            }
        }
    }
}
