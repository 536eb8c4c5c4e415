package de.teltedex.caldavmail.ui

/**
 * Which pages of a section the notes workspace lists. ALL shows every page; a saved view
 * ([NotesViewPreference.filter]) stores no filter for it.
 */
enum class NotesPageFilter {
    ALL,
    TASKS,
    DUE,
}
