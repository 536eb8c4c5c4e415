/*
 * Loads and saves mail preferences; the UI value methods read nothing and write nothing unless an
 * implementation overrides them.
 */
package de.teltedex.caldavmail.domain

interface PreferencesStore {
    suspend fun load(): MailPreferences
    suspend fun save(preferences: MailPreferences)

    suspend fun loadUiValue(name: String): String? = null

    suspend fun saveUiValue(name: String, value: String) = Unit

    suspend fun saveIfUnchanged(
        expected: MailPreferences,
        replacement: MailPreferences,
    ): Boolean {
        // Compares with equals, so a single differing field returns false and nothing is written.
        if (load() != expected) return false
        save(replacement)
        return true
    }
}
