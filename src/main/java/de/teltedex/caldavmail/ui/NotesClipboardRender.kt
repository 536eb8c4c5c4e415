package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.NoteDocument
import kotlinx.coroutines.CompletableDeferred

/**
 * A clipboard render request: the HTML export of [page] is delivered through [html].
 */
internal class NotesClipboardRender(val page: NoteDocument) {
    /**
     * Completes at most once; callers awaiting it suspend until the HTML arrives.
     */
    val html = CompletableDeferred<String>()
}
