package de.teltedex.caldavmail.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The message commands on Android: a draft and a place go to the apps the system picks (mailto:
 * and geo: intents), and printing hands the prepared document to the print service, whose
 * "Save as PDF" covers the PDF case.
 */
internal class AndroidPlatformMessageCommands(private val context: Context) : PlatformMessageCommands {
    override fun openDraft(to: String, subject: String, body: String) {
        val uri = Uri.parse("mailto:" + Uri.encode(to) + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body))
        context.startActivity(Intent(Intent.ACTION_SENDTO, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun openMapLocation(location: String) {
        val uri = Uri.parse("geo:0,0?q=" + Uri.encode(location))
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** The document is laid out in its own WebView (inline images served as in the reader) first. */
    override fun printOrSavePdf(subject: String, document: String, onError: (Exception) -> Unit) {
        try {
            val view = createHtmlWebView(context)
            val reader = view.webViewClient
            view.webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(view: WebView?, request: android.webkit.WebResourceRequest?) =
                    reader.shouldInterceptRequest(view, request)

                override fun onPageFinished(page: WebView?, url: String?) {
                    try {
                        val manager = checkNotNull(context.getSystemService(PrintManager::class.java))
                        val name = subject.ifBlank { "Mail" }
                        manager.print(name, view.createPrintDocumentAdapter(name), PrintAttributes.Builder().build())
                    } catch (error: Exception) {
                        onError(error)
                    }
                }
            }
            view.loadDataWithBaseURL("https://mail.invalid/", document, "text/html", "UTF-8", null)
        } catch (error: Exception) {
            onError(error)
        }
    }
}
