/*
 * Marks the text span of a recipient being typed so it can be swapped for a chosen address.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

data class RecipientToken(
    val start: Int,
    val end: Int,
    val query: String,
) {
    /**
     * Only the range from start up to end is replaced; with start 4 and a 10-character address,
     * the cursor lands at 14, right after the insert.
     */
    fun replace(value: TextFieldValue, address: String): TextFieldValue {
        val text = value.text.replaceRange(start, end, address).toString()
        return TextFieldValue(text, TextRange(start + address.length))
    }
}
