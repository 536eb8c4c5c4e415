/*
 * Wraps a note comparator and breaks its ties by comparing ids.
 */
package de.teltedex.caldavmail.domain

private class ThenByIdComparator(
    private val comparator: Comparator<NoteDocument>
) : Comparator<NoteDocument> {
    /**
     * Only a zero result from the wrapped comparator falls through to the ids.
     */
    override fun compare(a: NoteDocument, b: NoteDocument): Int = comparator.compare(a, b).takeIf { it != 0 } ?: compareValues(a.id, b.id)
}
