/*
 * Checks MorgaI18n's lookup order with no language packs: overrides keyed by language code come
 * first, then the catalogue, then German, then the key itself, and {name} placeholders are filled
 * from the parameter map.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaLanguage
import org.junit.Assert.assertEquals
import org.junit.Test

class MorgaI18nTest {
    private fun i18n(language: MorgaLanguage, overrides: Map<String, Map<String, String>> = emptyMap()) =
        MorgaI18n(language, overrides = overrides, packs = emptyMap())

    @Test
    fun languageOverrideComesBeforeTheCatalogAndTakesParameters() {
        val overridden = i18n(MorgaLanguage.ENGLISH, mapOf("en" to mapOf("nav.mail" to "Post for {name}")))
        assertEquals("Post for Ana", overridden.text("nav.mail", mapOf("name" to "Ana")))
        // Without a value for count, the {count} placeholder stays in the text unchanged.
        assertEquals("{count} new mails in Work", i18n(MorgaLanguage.ENGLISH).text("notification.new_mail_title", mapOf("account" to "Work")))
    }

    @Test
    fun missingKeysFallBackToGermanThenToTheKey() {
        // The override is stored under "de", so an English instance reaches it only through the
        // German fallback.
        val english = i18n(MorgaLanguage.ENGLISH, mapOf("de" to mapOf("test.only_german" to "Nur deutsch")))
        assertEquals("Nur deutsch", english.text("test.only_german"))
        // A key found nowhere comes back as the key itself.
        assertEquals("test.nowhere", english.text("test.nowhere"))
        // A number parameter is written into the text as its plain value.
        assertEquals("3 neue E-Mails in Büro", i18n(MorgaLanguage.GERMAN).text("notification.new_mail_title", mapOf("count" to 3, "account" to "Büro")))
    }
}
