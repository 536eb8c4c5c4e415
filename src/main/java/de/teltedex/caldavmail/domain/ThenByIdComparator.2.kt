/*
 * Breaks ties in a note comparator by ordering otherwise equal notes by id.
 */
package de.teltedex.caldavmail.domain

internal fun Comparator<NoteDocument>.thenById(): Comparator<NoteDocument> = thenBy { it.id }
