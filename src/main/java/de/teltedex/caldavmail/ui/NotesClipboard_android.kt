package de.teltedex.caldavmail.ui

import android.content.ClipData
import android.content.ClipboardManager
import de.teltedex.caldavmail.domain.AndroidStorageEnvironment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Puts [text] on the system clipboard on the main thread.  [html] is added as HTML flavor
 * only while text and HTML together stay below 350000 characters; otherwise plain text is
 * copied.  With [requireHtml], dropping the HTML flavor fails with an [IllegalStateException].
 */
suspend fun copyNotesToClipboard(label: String, text: String, html: String?, requireHtml: Boolean = false) {
    withContext(Dispatchers.Main) {
        val clipboard = AndroidStorageEnvironment.applicationContext()
            .getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Long sum avoids Int overflow; 200000 text plus 150000 HTML reaches the limit, so plain
        // text is copied.
        val cleanHtml = html?.takeIf { it.length.toLong() + text.length < 350_000L }
        // Throws before setPrimaryClip, so a required but dropped HTML flavor leaves the clipboard
        // unchanged.
        check(!requireHtml || cleanHtml != null)
        val clip = if (cleanHtml != null) ClipData.newHtmlText(label, text, cleanHtml)
                   else ClipData.newPlainText(label, text)
        clipboard.setPrimaryClip(clip)
    }
}
