/*
 * Compose dispose result that clears the close hook's request.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.DisposableEffectResult

private class ClearRequestOnDispose(
    private val closeHook: MailComposeClose?,
    private val request: (() -> Unit)?,
) : DisposableEffectResult {
    override fun dispose() {
        // Identity check leaves a different, newer request in place.
        if (closeHook != null && closeHook.request === request) {
            closeHook.request = null
        }
    }
}
