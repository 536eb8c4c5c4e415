package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CollectionRecord
import de.teltedex.caldavmail.domain.NOTEBOOK_TYPE
import de.teltedex.caldavmail.domain.NOTE_PAGE_TYPE
import de.teltedex.caldavmail.domain.NOTE_SECTION_TYPE
import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NotesRepository
import de.teltedex.caldavmail.domain.defaultNotesRepository

/**
 * Rereads the notes workspace from the repository after a change from outside the editor (sync,
 * reminder action, another window). Selections whose note is gone are cleared. The open page is
 * replaced by the stored one unless its editor is writing, so typing is never overwritten; the
 * stored payload becomes the editor's baseline.
 */
internal suspend fun reload(
    repo: MutableState<NotesRepository?>,
    documents: MutableState<List<NoteDocument>>,
    bookId: MutableState<String?>,
    sectionId: MutableState<String?>,
    pageId: MutableState<String?>,
    writingPageId: MutableState<String?>,
    edit: MutableState<NoteDocument?>,
    writingBaseline: MutableState<NoteDocument?>,
    hasLocal: MutableState<Boolean>,
    conflicts: MutableState<List<CollectionRecord>>,
) {
    val repository = repo.value ?: return
    val snapshot = repository.workspaceSnapshot()
    val loaded = snapshot.documents
    documents.value = loaded
    conflicts.value = snapshot.conflicts
    val ids = loaded.associateBy(NoteDocument::id)
    if (ids[bookId.value]?.type != NOTEBOOK_TYPE) bookId.value = null
    if (ids[sectionId.value]?.type != NOTE_SECTION_TYPE) sectionId.value = null
    if (ids[pageId.value]?.type != NOTE_PAGE_TYPE) pageId.value = null
    val open = edit.value
    val stored = open?.let { ids[it.id] }
    when {
        open == null -> Unit
        stored == null -> {
            edit.value = null
            writingPageId.value = null
        }
        writingPageId.value != open.id -> {
            edit.value = stored
            writingBaseline.value = stored
        }
    }
    // Notes kept on this device before signing in can be taken over into the cloud scope.
    hasLocal.value = repository.scope != "local" && defaultNotesRepository().documents().isNotEmpty()
}
