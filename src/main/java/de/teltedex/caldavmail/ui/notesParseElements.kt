package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.NOTE_PAGE_TYPE
import de.teltedex.caldavmail.domain.NoteElement
import de.teltedex.caldavmail.domain.NotesCodec

/**
 * The elements of a page payload the editor sent (MorgaCollections.encodeNote). Decoding checks
 * it like a stored page, so a malformed payload throws instead of reaching the repository.
 */
internal fun notesParseElements(payload: String): List<NoteElement> =
    NotesCodec.decode(NOTE_PAGE_TYPE, "editor", payload).elements
