/*
 * Asks the editor page to flush its pending edits and return the pending mail change, then decodes
 * the reply into a body.
 */
package de.teltedex.caldavmail.ui

import android.webkit.WebView

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

internal suspend fun WebView.readMailEditorSnapshot(): MailEditorBody? {
    val response =
        withTimeout(2_000) {
            suspendCancellableCoroutine<String> { continuation ->
                evaluateJavascript(
                    "(() => { window.morgaRich.flushChanges(); return window.morgaPendingMailChange ?? null; })()",
                ) { if (continuation.isActive) continuation.resume(it) }
            }
        }
    return decodeMailEditorSnapshot(response)
}
