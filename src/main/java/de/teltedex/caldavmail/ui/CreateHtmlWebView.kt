package de.teltedex.caldavmail.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream

/**
 * The WebView a message's prepared HTML is shown in. The document is loaded with the base
 * https://mail.invalid/, and its inline and already embedded remote images point there too, so
 * those are served from EmbeddedImageResources; every other request gets an empty answer, so
 * opening a message never contacts a sender's server. Scripts, file and content access stay off.
 * A tapped link never navigates the reader: http(s) and mailto links go to the page's onAction
 * (HtmlRenderState in the tag) or, without one, to the app the system picks.
 */
internal fun createHtmlWebView(context: Context): WebView = WebView(context).apply {
    settings.javaScriptEnabled = false
    settings.allowFileAccess = false
    settings.allowContentAccess = false
    webViewClient = object : WebViewClient() {
        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            if (request == null || request.isForMainFrame) return null
            return EmbeddedImageResources.response(request.url?.toString())
                ?: WebResourceResponse("text/plain", "UTF-8", ByteArrayInputStream(ByteArray(0)))
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val url = request?.url?.toString() ?: return true
            if (!isSafeExternalMailLink(url)) return true
            val onAction = (view?.tag as? HtmlRenderState)?.onAction
            if (onAction != null) {
                onAction(url)
            } else {
                runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
            return true
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            val state = view?.tag as? HtmlRenderState ?: return
            state.pageFinished = true
            state.onPageFinished?.invoke()
        }
    }
}
