/*
 * Splits translated text containing markdown-style links "[label](target)" into plain and linked
 * runs, then renders them as a Compose Text with clickable links. translationTextParts scans for
 * each label opener, balances parentheses in the target and keeps only https URLs or known
 * "route:" keys. Rejected links stay as plain text. TranslationRichText turns the runs into an
 * AnnotatedString and opens a link's URL when it is tapped.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration

/**
 * The label may not contain brackets or line breaks; the target is scanned by hand afterwards so
 * that nested parentheses can be balanced.
 */
private val linkStart = Regex("""\[([^\[\]\r\n]+)]\(""")
/**
 * Must match the whole target: a host name or bracketed IPv6 literal, an optional port of up to
 * five digits, then an optional path, query or fragment without whitespace, backslash or angle
 * brackets.
 */
private val safeHttps = Regex("""https://(?:[A-Za-z0-9][A-Za-z0-9.-]*|\[[0-9A-Fa-f:]+])(?::[0-9]{1,5})?(?:[/?#][^\s\\<>]*)?""", RegexOption.IGNORE_CASE)

/**
 * Each key after "route:" maps to a path with an optional '#fragment'; an unknown key gives no
 * link.
 */
private val translationRoutes: Map<String, String> = mapOf(
    "home" to "",
    "login" to "#anmelden", "privacy" to "datenschutz.php", "imprint" to "impressum.php",
    "about-morga" to "ueber-morga.php", "about-me" to "ueber-mich.php", "calendar" to "kalender.php",
    "email" to "email.php", "contacts" to "adressen.php", "notes" to "notizen.php", "settings" to "einstellungen.php",
)

fun translationTextParts(text: String, language: String): List<TranslationTextPart> {
    val parts = mutableListOf<TranslationTextPart>(); var start = 0; var searchFrom = 0
    for (match in linkStart.findAll(text)) {
        // A match that starts before searchFrom lies inside the previous target, and a backslash
        // before '[' escapes the link.
        val labelStart = match.range.first; if (labelStart < searchFrom || (labelStart > 0 && text[labelStart - 1] == '\\')) continue
        val targetStart = match.range.last + 1; var index = targetStart; var depth = 1
        // Verschachtelte Klammern werden gezählt; Leerraum, Steuerzeichen und '[' beenden das Ziel (außer '[' direkt nach "https://" für IPv6-Adressen).
        while (index < text.length && depth > 0) {
            val current = text[index]
            if (current == '[' && index == targetStart + 8 || (!current.isWhitespace() && current != '[' && !Character.isISOControl(current))) { if (current == '(') depth++; if (current == ')') depth--; index++ } else break
        }
        // Unbalanced parentheses, or a target cut off by whitespace, leave depth above zero, so
        // the text stays plain.
        if (depth != 0) continue
        // This is set even when the target is rejected below, so brackets inside it never start
        // another link.
        searchFrom = index
        // For example, "route:login" with language "fr" gives the path "", "lang=de" and the
        // fragment "#anmelden". Also, index - 1 drops the closing parenthesis.
        val rawTarget = text.substring(targetStart, index - 1); val url = if (rawTarget.startsWith("route:")) translationRoutes[rawTarget.removePrefix("route:")]?.let { path -> "https://morga.example/${path.substringBefore('#')}?lang=${if (language == "en") "en" else "de"}${path.substringAfter('#', "").let { fragment -> if (fragment.isEmpty()) "" else "#$fragment" }}" } else rawTarget.takeUnless { raw -> raw.any(Char::isISOControl) }?.takeIf { safeHttps.matches(it) }
        if (url != null) {
            // Only plain text has "\[" unescaped; the label is kept exactly as written.
            if (start < labelStart) parts += TranslationTextPart(text.substring(start, labelStart).replace("\\[", "["))
            parts += TranslationTextPart(match.groupValues[1], url); start = index
        }
    }
    // Empty input returns an empty list.
    if (start < text.length) parts += TranslationTextPart(text.substring(start).replace("\\[", "["))
    return parts
}

@Composable
fun TranslationRichText(value: String, language: String = LocalMorgaI18n.current.language.code, color: Color = Color.Unspecified, style: TextStyle = MaterialTheme.typography.bodyLarge) {
    val linkColor = MaterialTheme.colorScheme.primary
    val uriHandler = LocalUriHandler.current
    // The result is rebuilt only when the text, language, link colour or URI handler changes.
    val richText = remember(value, language, linkColor, uriHandler) {
        AnnotatedString.Builder().apply {
            translationTextParts(value, language).forEach { part ->
                val spanStart = length
                append(part.text)
                part.target?.let { url ->
                    addLink(
                        LinkAnnotation.Url(
                            url = url,
                            styles = TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)),
                            linkInteractionListener = { runCatching { uriHandler.openUri(url) } },
                        ),
                        spanStart,
                        length,
                    )
                }
            }
        }.toAnnotatedString()
    }
    Text(text = richText, color = color, style = style)
}
