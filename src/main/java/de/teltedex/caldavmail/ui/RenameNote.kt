/*
 * Renames a note by id through the repository once awaitAutosave has returned. The new name is
 * passed without trimming, and no UI state is updated here.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NotesRepository

suspend fun renameNote(target: NoteDocument, newName: String, writingEditor: NotesClipboardSource?, i18n: MorgaI18n, repoState: MutableState<NotesRepository?>, writingPageIdState: MutableState<String?>, busyState: MutableState<Boolean>, editState: MutableState<NoteDocument?>, documentsState: MutableState<List<NoteDocument>>) {
    awaitAutosave(writingEditor, i18n, repoState, writingPageIdState, busyState, editState, documentsState)
    val repository = repoState.value!!
    // Only target.id reaches the repository, so the other fields of target have no effect.
    repository.rename(target.id, newName)
}
