/*
 * Bridges WebView JavaScript to Kotlin, with each method forwarding its arguments unchanged to a
 * constructor callback. Only @JavascriptInterface methods are callable from the page, so any new
 * entry point needs that annotation.
 */
package de.teltedex.caldavmail.ui

import android.webkit.JavascriptInterface

class NotesAndroidBridge(
    val change: (String, String) -> Unit,
    val imageRequest: (String, String) -> Unit,
    val requestEdit: () -> Unit,
    val browse: (String) -> Unit
) {
    @JavascriptInterface
    fun changed(id: String, payload: String) = change(id, payload)

    @JavascriptInterface
    fun requestImage(source: String, index: String) = imageRequest(source, index)

    @JavascriptInterface
    fun edit() = requestEdit()

    @JavascriptInterface
    fun openLink(url: String) = browse(url)
}
