/*
 * Runs the latest edit callback only while the task is active, interaction is allowed and the
 * shown note's id still matches this editor's id.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import de.teltedex.caldavmail.domain.NoteDocument

internal class NotesEditDispatchTask(
    private val editorId: String,
    private val active: MutableState<Boolean>,
    private val canInteract: State<Boolean>,
    private val latestNote: State<NoteDocument>,
    private val latestEdit: State<(() -> Unit)?>,
) {
    fun run() {
        if (
            active.value &&
            canInteract.value &&
            latestNote.value.id == editorId
        ) {
            // The callback is read when the task runs, and a null callback is skipped.
            latestEdit.value?.invoke()
        }
    }
}
