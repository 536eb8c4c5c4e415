package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.UriHandler
import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NoteElement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The editor bridge's link callback: opens [url] only for the live editor of the note still shown,
 * and in the reader only while it is enabled. Opening a link never changes the note, so
 * [latestChange] is not called; a failed open is dropped, as the page keeps the link.
 */
internal fun notesTextEditorLambda(
    scope: CoroutineScope,
    reader: Boolean,
    editorId: String,
    active: MutableState<Boolean>,
    latestNote: State<NoteDocument>,
    latestEnabled: State<Boolean>,
    uriHandler: UriHandler,
    @Suppress("UNUSED_PARAMETER") latestChange: State<(List<NoteElement>) -> Unit>,
    url: String,
) {
    scope.launch {
        if (!active.value || latestNote.value.id != editorId || (reader && !latestEnabled.value)) return@launch
        runCatching { uriHandler.openUri(url) }
    }
}
