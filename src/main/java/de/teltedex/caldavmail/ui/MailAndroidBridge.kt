/*
 * Exposes two @JavascriptInterface methods to WebView scripts, each passing its arguments
 * unchanged to the matching constructor callback.
 */
package de.teltedex.caldavmail.ui

import android.webkit.JavascriptInterface

class MailAndroidBridge(
    private val focus: (Boolean) -> Unit,
    private val change: (String, String) -> Unit
) {
    @JavascriptInterface
    fun editorFocus(focused: Boolean) = focus(focused)

    @JavascriptInterface
    fun changed(text: String, html: String) = change(text, html)
}
