/*
 * Gives composables a translator and a language-change callback through composition locals, plus a
 * keyed text lookup.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import de.teltedex.caldavmail.domain.MorgaLanguage

/**
 * Falls back to German when no provider is present, and the change callback falls back to doing
 * nothing.
 */
val LocalMorgaI18n = staticCompositionLocalOf { MorgaI18n(MorgaLanguage.GERMAN) }
val LocalMorgaLanguageChange = staticCompositionLocalOf<(MorgaLanguage) -> Unit> { {} }

@Composable
fun tr(key: String, vararg parameters: Pair<String, Any>): String {
    return LocalMorgaI18n.current.text(key, parameters.toMap())
}
