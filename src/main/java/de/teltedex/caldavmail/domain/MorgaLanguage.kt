/*
 * Represents a language by a lowercase code, with GERMAN and ENGLISH predefined and GERMAN as the
 * fallback for unrecognized input.
 */
package de.teltedex.caldavmail.domain

data class MorgaLanguage private constructor(
    val code: String,
) {
    val name: String
        get() = when {
            this == GERMAN -> "GERMAN"
            this == ENGLISH -> "ENGLISH"
            else -> code
        }

    companion object {
        val GERMAN = MorgaLanguage("de")
        val ENGLISH = MorgaLanguage("en")

        val entries: List<MorgaLanguage> = listOf(
            GERMAN,
            ENGLISH,
        )

        fun fromCode(value: String?): MorgaLanguage {
            // For example, " en-US " gives "en" and "pt_BR" gives "pt", while null or blank input
            // matches nothing below and yields GERMAN.
            val normalized = value.orEmpty().trim().lowercase().substringBefore('-').substringBefore('_')
            return when {
                normalized == "english" -> ENGLISH
                normalized.matches(Regex("[a-z]{2,3}")) -> MorgaLanguage(normalized)
                else -> GERMAN
            }
        }
    }
}
