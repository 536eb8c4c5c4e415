package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NotesRepository

/**
 * Moves target under destination, then updates the navigation state so the moved item is shown.
 */
internal class MoveTargetTask(
    private val target: NoteDocument,
    private val destination: NoteDocument,
    private val writingEditor: NotesClipboardSource,
    private val i18n: MorgaI18n,
    private val repo: MutableState<NotesRepository?>,
    private val writingPageId: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val edit: MutableState<NoteDocument?>,
    private val documents: MutableState<List<NoteDocument>>,
    private val bookId: MutableState<String?>,
    private val sectionId: MutableState<String?>,
    private val zoom: MutableIntState,
    private val pageFilter: MutableState<NotesPageFilter>,
    private val readingOverview: MutableState<NotesViewPreference?>,
    private val pageId: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // Autosave is awaited before the move.
        awaitAutosave(writingEditor, i18n, repo, writingPageId, busy, edit, documents)
        // checkNotNull throws IllegalStateException when no repository is set, and nothing is then
        // shown.
        checkNotNull(repo.value).move(target.id, target.parent, destination.id)
        // Any type other than notes.page takes the section branch.
        if (target.type == "notes.page") {
            // The page moved to the destination section: reveal it in its new home.
            showSection(bookId, sectionId, zoom, pageFilter, readingOverview, pageId, destination.parent, destination.id, target.id)
        } else {
            // The section moved into the destination: reveal it within its new parent,
            // keeping the open page only if this section was the one open.
            showSection(
                bookId, sectionId, zoom, pageFilter, readingOverview, pageId,
                destination.id, target.id, pageId.value.takeIf { sectionId.value == target.id } ?: ""
            )
        }
    }
}
