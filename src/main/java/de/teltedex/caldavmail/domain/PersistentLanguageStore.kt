/*
 * Stores the UI language code under one fixed key in secure text storage; load falls back to the
 * platform default code when nothing is stored.
 */
package de.teltedex.caldavmail.domain

internal class PersistentLanguageStore(private val storage: SecureTextStorage) : LanguageStore {
    override suspend fun load(): MorgaLanguage {
        restoreMorgaTranslations()
        val stored = storage.read(LANGUAGE_KEY)?.let(MorgaLanguage::fromCode)
        if (stored != null) return stored
        return MorgaLanguage.fromCode(platformDefaultLanguageCode())
    }

    override suspend fun save(language: MorgaLanguage) {
        storage.write(LANGUAGE_KEY, language.code)
    }

    private companion object {
        const val LANGUAGE_KEY = "morga-ui-language-v1"
    }
}
