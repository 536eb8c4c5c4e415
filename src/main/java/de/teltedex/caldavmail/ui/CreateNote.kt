/*
 * Creates a notebook, section or other note document, then points the shared UI state at it.
 * awaitAutosave always runs first. Books and sections are shown through showSection; any other
 * type becomes the selected page and opens for editing.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NotesRepository
import de.teltedex.caldavmail.domain.newCalendarRecordId

suspend fun createNote(type: String, firstSection: String, writingEditor: NotesClipboardSource?, i18n: MorgaI18n, repoState: MutableState<NotesRepository?>, writingPageIdState: MutableState<String?>, busyState: MutableState<Boolean>, editState: MutableState<NoteDocument?>, documentsState: MutableState<List<NoteDocument>>, nameState: MutableState<String>, bookIdState: MutableState<String?>, sectionIdState: MutableState<String?>, zoomState: MutableIntState, pageFilterState: MutableState<NotesPageFilter>, readingOverviewState: MutableState<NotesViewPreference?>, pageIdState: MutableState<String?>, newPageChecklistState: MutableState<Boolean>) {
    // awaitAutosave runs before any repository call or state change, so those steps always follow
    // whatever it does with the current editor and edit state.
    awaitAutosave(writingEditor, i18n, repoState, writingPageIdState, busyState, editState, documentsState)
    if (type == "notes.book") {
        // repoState must hold a repository at this point; a null value throws here.
        val repository = repoState.value!!
        val name = nameState.value
        // The repository creates the notebook together with its first section. The name is passed
        // as typed, without trimming. The view then opens on that section, whose parent is the new
        // book.
        val section = repository.createNotebook(name, firstSection)
        showSection(bookIdState, sectionIdState, zoomState, pageFilterState, readingOverviewState, pageIdState, section.parent, section.id)
        return
    }
    val id = newCalendarRecordId()
    // Sections go under the selected book; every other type goes under the selected section. If
    // nothing is selected, the parent becomes an empty string.
    val parent = if (type == "notes.section") bookIdState.value else sectionIdState.value
    // The checklist flag is kept only for pages. For example, a section created while
    // newPageChecklistState is true still gets false.
    val created = NoteDocument(id, type, parent.orEmpty(), nameState.value.trim(), type == "notes.page" && newPageChecklistState.value)
    val repository = repoState.value!!
    repository.save(created)
    if (type == "notes.section") {
        showSection(bookIdState, sectionIdState, zoomState, pageFilterState, readingOverviewState, pageIdState, bookIdState.value, id)
    } else {
        // The created object is selected and edited directly, without reading it back from the
        // repository.
        pageIdState.value = id
        editState.value = created
    }
}
