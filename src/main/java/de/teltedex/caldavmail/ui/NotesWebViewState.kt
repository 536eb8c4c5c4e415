/*
 * Holds a mutable list of note elements and two flags, both false at first.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.NoteElement

internal class NotesWebViewState(var elements: List<NoteElement>) {
    var ready = false
    var writable = false
}
