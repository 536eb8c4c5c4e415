/*
 * Groups a page document with a section and a book document.
 */
package de.teltedex.caldavmail.domain

data class NotesPagePath(
    val page: NoteDocument,
    val section: NoteDocument,
    val book: NoteDocument,
)
