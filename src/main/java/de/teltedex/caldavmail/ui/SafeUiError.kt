package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaLanguage

private val translationKeyMessage = Regex("[a-z][a-z0-9_]*(\\.[a-z0-9_]+)+")

/**
 * The text a failure may show in the UI. A message that is a translation key is translated, any
 * other message is shown as it is (the code's own messages are written for users), and a failure
 * without message gets a generic text. Only the first line is kept, at most 300 characters, so a
 * nested trace or a server's whole answer never fills the screen. Code outside composition passes
 * the i18n it captured; the default translates to German.
 */
fun Throwable.safeUiError(
    translate: (String, Map<String, Any?>) -> String = { key, values ->
        MorgaI18n(MorgaLanguage.GERMAN).text(key, values)
    },
): String {
    val message = message?.lineSequence()?.firstOrNull()?.trim().orEmpty()
    return when {
        message.isEmpty() -> translate("common.error_unknown", emptyMap())
        translationKeyMessage.matches(message) -> translate(message, emptyMap())
        else -> message.take(300)
    }
}

fun safeUiError(error: Throwable): String = error.safeUiError()
