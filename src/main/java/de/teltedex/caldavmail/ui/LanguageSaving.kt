package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.LanguageStore
import de.teltedex.caldavmail.domain.MorgaLanguage
import de.teltedex.caldavmail.domain.refreshWorkspaceWidgetLabels

/** Persists the language, then refreshes the workspace widget labels. */
internal suspend fun saveLanguage(languageStore: LanguageStore, language: MorgaLanguage) {
    languageStore.save(language)
    // Runs only after save returns; if save throws, labels are not refreshed.
    refreshWorkspaceWidgetLabels()
}
