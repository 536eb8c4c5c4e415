/*
 * Publishes a render request for the page, then waits for its HTML.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.NoteDocument
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun renderPageContent(page: NoteDocument, clipboardRender: MutableState<NotesClipboardRender?>): String? {
    val request = NotesClipboardRender(page)
    clipboardRender.value = request
    // After 5,000 ms this gives up and returns null instead of the HTML.
    return withTimeoutOrNull(5_000) { awaitRenderedHtml(request) }
}
