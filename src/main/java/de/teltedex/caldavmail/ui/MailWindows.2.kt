/*
 * Renders one platform window per open mail request and routes every window close through a
 * handler built here. A close runs in a coroutine, awaits the outbox's prepareToClose and drops
 * the request only if that returns true. Content inside a window can register a close request on
 * LocalMailComposeClose, which then replaces the default close.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import de.teltedex.caldavmail.domain.defaultMailOutbox
import kotlinx.coroutines.launch

/**
 * Close coordination for message windows: content can register a close request here, which the
 * window's close action then calls instead of closing the window directly.
 */
val LocalMailComposeClose = compositionLocalOf<MailComposeClose?> { null }

@Composable
fun MailWindowsHost() {
    val scope = rememberCoroutineScope()
    // Iterates a copy of the request list, so removals made later by a close coroutine do not
    // change the list being walked.
    MailWindows.requests.toList().forEach { request ->
        key(request.id) {
            val composeClose = remember { MailComposeClose() }
            // Keyed on scope and request, so the lambda is rebuilt only when either changes.
            val close: () -> Unit = remember(scope, request) {
                {
                    scope.launch {
                        if (defaultMailOutbox().prepareToClose()) {
                            MailWindows.requests.removeAll { it.id == request.id }
                        }
                    }
                }
            }
            // A close request registered by the content takes precedence; with none registered,
            // the default close runs.
            val handleClose = remember(composeClose, close) {
                { (composeClose.request ?: close).invoke() }
            }
            PlatformMailWindow(title = request.title, onClose = handleClose) {
                CompositionLocalProvider(LocalMailComposeClose provides composeClose) {
                    // Content receives the default close, not handleClose, so closing from inside
                    // skips any registered close request.
                    request.content(close)
                }
            }
        }
    }
}
