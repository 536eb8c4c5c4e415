package de.teltedex.caldavmail.ui

/**
 * The bundled texts per language code, German first: MorgaI18n falls back to "de" for every key
 * a language lacks, and shows the key itself only when German lacks it too.
 */
internal object GeneratedTranslations {
    val catalogs: Map<String, Map<String, String>> = mapOf(
        "de" to mapOf(
            "nav.mail" to "E-Mail",
        ),
        "en" to mapOf(
            "nav.mail" to "Mail",
        ),
    )
}
