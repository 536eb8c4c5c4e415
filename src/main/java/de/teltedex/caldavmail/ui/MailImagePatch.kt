package de.teltedex.caldavmail.ui

import kotlinx.serialization.json.JsonPrimitive

// Matches every <img> src in document order.
private val mailImageSource = Regex(
    """(?is)(<img\b[^>]*?\ssrc\s*=\s*)(["'])(.*?)\2"""
)

/**
 * Commented-out img tags are dropped because document.images never includes them; counting them
 * would shift every later index.
 */
private fun withoutMailComments(document: String): String =
    document.replace(Regex("""(?s)<!--.*?-->"""), "")

/** Document shape with every img src emptied, so documents differing only in image sources compare equal. */
fun mailImagePatchShape(document: String): String =
    withoutMailComments(document).replace(mailImageSource) { match ->
        val tag = match.groupValues[1].replace(Regex("""(?i)\ssrc\s*=\s*$"""), " src=")
        "${tag}\"\""
    }

/** Script that sets only img src attributes starting with [localPrefix]; returns false if the image count differs. */
fun mailImagePatchScript(document: String, localPrefix: String): String {
    // Each source is JSON-encoded, escaping quotes and backslashes, so it cannot end the script's
    // array literal.
    val sources = mailImageSource.findAll(withoutMailComments(document)).map { match ->
        val source = match.groupValues[3]
        // Non-local sources become empty strings, which the script skips, so positions still match
        // document.images.
        source.takeIf { it.startsWith(localPrefix) }.orEmpty()
    }.joinToString(",", "[", "]") { JsonPrimitive(it).toString() }
    return """
        (function(){var sources=$sources,images=document.images;
        if(images.length!==sources.length)return false;
        for(var i=0;i<sources.length;i++){var src=sources[i];if(src&&images[i].getAttribute('src')!==src)images[i].setAttribute('src',src);}
        return true;})()
    """.trimIndent()
}
