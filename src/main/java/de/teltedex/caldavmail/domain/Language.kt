/*
 * Builds the default language store, persisting through the platform's secure text storage.
 */
package de.teltedex.caldavmail.domain

fun defaultLanguageStore(): LanguageStore = PersistentLanguageStore(platformSecureTextStorage())
