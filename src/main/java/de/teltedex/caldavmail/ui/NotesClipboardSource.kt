package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.NoteElement

/**
 * Shared clipboard state for the Notes editor: hooks to export HTML and to read the editor's
 * live elements, plus the last accepted element snapshot.
 */
class NotesClipboardSource {
    /** Exports the given input as HTML. */
    var exportHtml: (suspend (String) -> String)? = null

    /** Reads a live element snapshot of the editor. */
    var snapshotElements: (suspend () -> List<NoteElement>?)? = null

    /**
     * The most recently accepted snapshot.  Identical re-snapshots are not accepted again.
     */
    var lastAcceptedElements: List<NoteElement>? = null

    /** Returns [elements] and remembers them when they differ from the last accepted ones, else `null`. */
    fun acceptSnapshot(elements: List<NoteElement>?): List<NoteElement>? =
        elements?.takeIf { it != lastAcceptedElements }?.also { lastAcceptedElements = it }
}
