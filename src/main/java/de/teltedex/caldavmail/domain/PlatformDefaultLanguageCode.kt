package de.teltedex.caldavmail.domain

import java.util.Locale

/**
 * The device's language as a two-letter code, so the first start shows the app in the language
 * the phone uses until the user picks one; MorgaLanguage.fromCode decides what an unknown code becomes.
 */
internal fun platformDefaultLanguageCode(): String = Locale.getDefault().language
