/*
 * Builds a German translation request and checks the JSON reply. A reply is accepted only when its
 * keys equal the target language codes and each value passes the size checks and keeps exactly the
 * German text's placeholders.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaLanguagePack
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private val translationPlaceholder = """\{[A-Za-z0-9_]+\}""".toRegex()

internal fun adminTranslationExample(targets: List<MorgaLanguagePack>): String =
    JsonObject(
        targets.associate { language -> language.code to JsonPrimitive("…") }
    ).toString()

internal fun adminTranslationPrompt(
    key: String,
    german: String,
    targets: List<MorgaLanguagePack>,
): String =
    """
    Übersetze den folgenden deutschen UI-Text für MOrga in diese Sprachen: ${targets.joinToString { "${it.label} (${it.code})" }}.
    Bewahre alle Platzhalter in geschweiften Klammern exakt. Erhalte Zeilenumbrüche, maskierte Klammern und die Linksyntax [Linktext](Ziel). Übersetze den sichtbaren Linktext und lasse das Linkziel unverändert.
    Antworte ausschließlich mit einem gültigen JSON-Objekt ohne Markdown-Codeblock. Verwende genau die angegebenen Sprachcodes als Schlüssel und den übersetzten Text als Wert.
    JSON-Format: ${adminTranslationExample(targets)}

    Sprachschlüssel: $key
    Deutscher Ausgangstext als JSON-String: ${JsonPrimitive(german)}
    """.trimIndent()

/**
 * The limit counts UTF-8 bytes, not characters, so 16384 ASCII letters pass but 8193 copies of ä
 * (16386 bytes) fail.
 */
internal fun validAdminTranslationValue(value: String): Boolean =
    value.isNotBlank() &&
        '\u0000' !in value &&
        value.encodeToByteArray().size <= 16384

internal fun parseAdminTranslationResult(
    input: String,
    german: String,
    targets: Set<String>,
): Map<String, String>? {
    val fields = try {
        Json.parseToJsonElement(input) as? JsonObject
    } catch (e: SerializationException) {
        null
    } ?: return null
    // Empty targets are refused, and any missing or extra language code rejects the whole reply.
    if (targets.isEmpty() || fields.keys != targets) return null
    val expectedPlaceholders = placeholdersOf(german)
    // A non-string value, such as a number or a nested object, makes the whole function return
    // null, not just skip this entry.
    return fields.mapValues { (_, value) ->
        (value as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content ?: return null
    }.takeIf { translations ->
        translations.values.all { value ->
            validAdminTranslationValue(value) &&
                placeholdersOf(value) == expectedPlaceholders
        }
    }
}

/**
 * The set comparison ignores order and repeats, so a translation using {name} twice still matches
 * a source that uses it once.
 */
private fun placeholdersOf(text: String): Set<String> =
    translationPlaceholder
        .findAll(text)
        .map(MatchResult::value)
        .toSet()
