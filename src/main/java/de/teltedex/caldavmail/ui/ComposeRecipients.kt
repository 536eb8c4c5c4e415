/*
 * Finds the recipient entry under the caret in a comma-separated address field and returns its
 * bounds with a search query. A single pass tracks quotes, backslash escapes inside quotes and
 * angle brackets, so commas within them don't split entries.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.ui.text.input.TextFieldValue

internal fun recipientToken(value: TextFieldValue): RecipientToken? {
    // A selected range rather than a plain caret gives no token.
    if (!value.selection.collapsed) return null
    val text = value.text
    val caret = value.selection.start
    var start = 0
    var end = text.length
    var quoted = false
    var escaped = false
    var angleAddress = false
    for ((index, character) in text.withIndex()) {
        when {
            escaped -> escaped = false
            quoted && character == '\\' -> escaped = true
            character == '"' -> quoted = !quoted
            !quoted && character == '<' -> angleAddress = true
            !quoted && character == '>' -> angleAddress = false
            !quoted && !angleAddress && character == ',' -> {
                // The first splitting comma at or after the caret closes the entry; in "ab, cd" a
                // caret at 1 yields "ab", and a caret at 5 yields "cd" with start 4 after
                // whitespace trimming.
                if (index >= caret) {
                    end = index
                    break
                }
                start = index + 1
            }
        }
    }
    while (start < end && text[start].isWhitespace()) start++
    while (end > start && text[end - 1].isWhitespace()) end--
    val token = text.substring(start, end)
    // Entries that already hold an angle address give null.
    if (token.contains('<') || token.contains('>')) return null
    val query = token.trim('"').trim()
    // Bounds stay those of the whitespace-trimmed entry even after quotes are stripped for the
    // query.
    if (query.length < 2) return null
    return RecipientToken(start, end, query)
}
