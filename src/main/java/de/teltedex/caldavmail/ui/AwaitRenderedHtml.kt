/*
 * Suspends on the request's html until the rendered HTML string arrives.
 */
package de.teltedex.caldavmail.ui

internal suspend fun awaitRenderedHtml(request: NotesClipboardRender): String {
    return request.html.await()
}
