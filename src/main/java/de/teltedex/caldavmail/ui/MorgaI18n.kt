/*
 * Resolves UI strings for one language, falling back to German when the requested code is not
 * among the available languages. value() searches overrides, packs and generated catalogs, while
 * text() also flattens markup and fills {name} placeholders.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaLanguage
import de.teltedex.caldavmail.domain.MorgaLanguagePack
import de.teltedex.caldavmail.domain.availableLanguages
import de.teltedex.caldavmail.domain.morgaTranslations

class MorgaI18n(
    language: MorgaLanguage,
    private val overrides: Map<String, Map<String, String>> = morgaTranslations.value.overrides,
    private val packs: Map<String, Map<String, String>> = morgaTranslations.value.packs,
    val languages: List<MorgaLanguagePack> = morgaTranslations.value.availableLanguages()
) {
    val language: MorgaLanguage =
        if (language.code in languages.map{it.code}) language else MorgaLanguage.GERMAN
    private val fallback = GeneratedTranslations.catalogs.getValue("de")
    private val translations =
        GeneratedTranslations.catalogs[this.language.code].orEmpty()

    fun value(key: String): String {
        overrides[language.code]?.get(key)?.let {return it}
        // After the language's own override comes its pack, then its generated catalog, the German
        // override, the German catalog, and finally the key itself.
        return packs[language.code]?.get(key) ?:
            translations[key] ?:
            overrides["de"]?.get(key) ?:
            fallback[key] ?:
            key
    }

    fun text(key: String, parameters: Map<String, Any?> = emptyMap()): String {
        val original = value(key)
        // Only strings with link or escaped-bracket markup are split into parts and rejoined from
        // their text.
        val base =
            if ("](" in original || "\\[" in original) {
                translationTextParts(original, language.code).joinToString("") {it.text}
            } else {
                original
            }
        // A null parameter value replaces its placeholder with an empty string.
        return parameters.entries.fold(base) {text, entry ->
            text.replace("{${entry.key}}", entry.value?.toString().orEmpty())
        }
    }
}
