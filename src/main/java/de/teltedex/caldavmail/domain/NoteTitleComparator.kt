/*
 * Orders notes by title, ignoring case by comparing lowercased titles.
 */
package de.teltedex.caldavmail.domain

private class NoteTitleComparator : Comparator<NoteDocument> {
    override fun compare(a: NoteDocument, b: NoteDocument): Int = compareValues(a.title.lowercase(), b.title.lowercase())
}
