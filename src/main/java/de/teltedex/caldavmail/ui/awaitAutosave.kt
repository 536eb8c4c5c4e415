package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NotesRepository

/**
 * Saves the open page before a workspace action changes the tree (create, rename, move, delete,
 * resolve, sync), so the action never works on a stale copy and the editor's last keystrokes are
 * not lost. The open editor's live elements are read through [writingEditor]; the page is written
 * with an awaited save, then the repository is flushed and [documents] reloaded. A failed save
 * throws with a translated message, which stops the action.
 */
internal suspend fun awaitAutosave(
    writingEditor: NotesClipboardSource?,
    i18n: MorgaI18n,
    repo: MutableState<NotesRepository?>,
    writingPageId: MutableState<out String?>,
    busy: MutableState<Boolean>,
    edit: MutableState<NoteDocument?>,
    documents: MutableState<List<NoteDocument>>,
) {
    val repository = repo.value ?: return
    busy.value = true
    try {
        val page = edit.value
        // Only the page the editor is writing is saved; a page just opened for reading is not.
        if (page != null && page.id == writingPageId.value) {
            val live = writingEditor?.acceptSnapshot(writingEditor.snapshotElements?.invoke())
            val current = if (live != null) page.copy(elements = live) else page
            repository.save(current)
            edit.value = current
        }
        check(repository.flush()) { i18n.text("notes.save_failed") }
        documents.value = repository.documents()
    } finally {
        busy.value = false
    }
}
