package de.teltedex.caldavmail.ui

/**
 * Indent settings for paragraphs, bullet lists and numbered lists, each defaulting to 300.
 * Stored as a comma-separated string via [encode] and [Companion.decode].
 */
data class NotesIndents(
    val paragraph: Int = 300,
    val bullet: Int = 300,
    val numbered: Int = 300,
    /** Flush flags for bullet and numbered lists. */
    val bulletFlush: Boolean = false,
    val numberedFlush: Boolean = false,
) {
    fun encode(): String = listOf(paragraph, bullet, numbered, bulletFlush, numberedFlush).joinToString(",")

    companion object {
        /** Missing or malformed indents fall back to 300; valid ones are clamped to 50..400. */
        fun decode(value: String?): NotesIndents {
            val parts = (value ?: "").split(',')
            // Non-numbers, missing fields and null input give 300; "20" becomes 50, "900" becomes
            // 400.
            fun field(index: Int) = parts.getOrNull(index)?.toIntOrNull()?.coerceIn(50, 400) ?: 300
            // Flags are true only for exact "true"; anything else, including "True", is false.
            return NotesIndents(field(0), field(1), field(2), parts.getOrNull(3) == "true", parts.getOrNull(4) == "true")
        }
    }
}
