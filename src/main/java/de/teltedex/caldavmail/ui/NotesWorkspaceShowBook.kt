/*
 * Waits for awaitAutosave, then switches the notes view to the given book by handing the
 * navigation states to showSection.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NotesRepository

internal suspend fun NotesWorkspaceShowBook(
    book: NoteDocument,
    writingEditor: NotesClipboardSource?,
    i18n: MorgaI18n,
    repo: MutableState<NotesRepository?>,
    writingPageId: MutableState<String?>,
    busy: MutableState<Boolean>,
    edit: MutableState<NoteDocument?>,
    documents: MutableState<List<NoteDocument>>,
    bookId: MutableState<String?>,
    sectionId: MutableState<String?>,
    zoom: MutableIntState,
    pageFilter: MutableState<NotesPageFilter>,
    readingOverview: MutableState<NotesViewPreference?>,
    pageId: MutableState<String?>,
) {
    // awaitAutosave gets only the first seven states. The book, section, zoom, filter, overview
    // and page states go to showSection alone.
    awaitAutosave(writingEditor, i18n, repo, writingPageId, busy, edit, documents)
    // Navigation runs after the await, so the view state does not change until autosave has
    // returned. The book's id is the only value taken from the argument.
    showSection(bookId, sectionId, zoom, pageFilter, readingOverview, pageId, book.id, "")
}
