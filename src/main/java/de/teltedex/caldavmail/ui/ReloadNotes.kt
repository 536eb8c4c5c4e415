/*
 * Passes the repository, document list, selection ids, edit and baseline documents, local flag and
 * conflict list to reload unchanged and in the same order.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CollectionRecord
import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NotesRepository

suspend fun reloadNotes(repoState: MutableState<NotesRepository?>, documentsState: MutableState<List<NoteDocument>>, bookIdState: MutableState<String?>, sectionIdState: MutableState<String?>, pageIdState: MutableState<String?>, writingPageIdState: MutableState<String?>, editState: MutableState<NoteDocument?>, writingBaselineState: MutableState<NoteDocument?>, hasLocalState: MutableState<Boolean>, conflictsState: MutableState<List<CollectionRecord>>) {
    // No work is done before or after reload, so any change in behaviour belongs in reload itself.
    reload(repoState, documentsState, bookIdState, sectionIdState, pageIdState, writingPageIdState, editState, writingBaselineState, hasLocalState, conflictsState)
}
