package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Shows a notebook, a section or a page of the notes workspace: an empty [section] shows the
 * notebook's sections (zoom 1), an empty [page] the section's pages (zoom 2), and a page opens at
 * zoom 3. Showing a new place clears the page filter and the overview a reader returns to.
 */
internal fun showSection(
    bookId: MutableState<String?>,
    sectionId: MutableState<String?>,
    zoom: MutableIntState,
    pageFilter: MutableState<NotesPageFilter>,
    readingOverview: MutableState<NotesViewPreference?>,
    pageId: MutableState<String?>,
    book: String?,
    section: String,
    page: String = "",
) {
    bookId.value = book
    sectionId.value = section.ifEmpty { null }
    pageId.value = page.ifEmpty { null }
    zoom.intValue = when {
        page.isNotEmpty() -> 3
        section.isNotEmpty() -> 2
        else -> 1
    }
    pageFilter.value = NotesPageFilter.ALL
    readingOverview.value = null
}
