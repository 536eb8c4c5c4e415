/*
 * Deletes a note subtree through the repository after awaitAutosave. When the delete succeeds, the
 * editor is cleared if it held one of the confirmed ids. When it fails, the target's id is stored
 * in deleteIdState.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NotesRepository

suspend fun deleteNote(target: NoteDocument, confirmedIds: Set<String>, writingEditor: NotesClipboardSource?, i18n: MorgaI18n, repoState: MutableState<NotesRepository?>, writingPageIdState: MutableState<String?>, busyState: MutableState<Boolean>, editState: MutableState<NoteDocument?>, documentsState: MutableState<List<NoteDocument>>, deleteIdState: MutableState<String?>) {
    awaitAutosave(writingEditor, i18n, repoState, writingPageIdState, busyState, editState, documentsState)
    val repository = repoState.value!!
    val deleted = repository.deleteSubtree(target.id, confirmedIds)
    if (deleted) {
        // A null editState gives a null id, which is never in the set, so nothing changes.
        if (editState.value?.id in confirmedIds) {
            editState.value = null
        }
    }
    else deleteIdState.value = target.id
}
