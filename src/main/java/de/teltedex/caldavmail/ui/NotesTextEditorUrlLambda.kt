/*
 * Turns the shared notesTextEditorLambda into a Function1 that takes a string. It holds the
 * editor's scope, mode, id, state holders, URI handler and change callback, and passes them with
 * each value to invoke.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.UriHandler
import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NoteElement
import kotlinx.coroutines.CoroutineScope

internal class NotesTextEditorUrlLambda(
    private val scope: CoroutineScope,
    private val reader: Boolean,
    private val editorId: String,
    private val active: MutableState<Boolean>,
    private val latestNote: State<NoteDocument>,
    private val latestEnabled: State<Boolean>,
    private val uriHandler: UriHandler,
    private val latestChange: State<(List<NoteElement>) -> Unit>,
) :
    Function1<String, Unit> {
    /**
     * The State holders are passed as they are, not their values, so each call sees whatever they
     * hold at that moment.
     */
    override fun invoke(value: String): Unit = notesTextEditorLambda(this.scope, this.reader, this.editorId, this.active, this.latestNote, this.latestEnabled, this.uriHandler, this.latestChange, value)
}
