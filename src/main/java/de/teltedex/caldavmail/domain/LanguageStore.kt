/*
 * Suspending contract for loading and saving the chosen MorgaLanguage.
 */
package de.teltedex.caldavmail.domain

interface LanguageStore {
    suspend fun load(): MorgaLanguage
    suspend fun save(language: MorgaLanguage)
}
