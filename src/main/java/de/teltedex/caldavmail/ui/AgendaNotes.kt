package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.NoteDocument

/** A loaded note section: its scope and documents. */
data class AgendaNotes(val scope: String, val documents: List<NoteDocument>)
