/*
 * Handles key events for one note item: both Enter keys are consumed, and on key down addItem is
 * called with this item's id and the shared page, editing and repository state.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NoteElement
import de.teltedex.caldavmail.domain.NotesRepository

/**
 * Implementing the function type lets an instance be passed directly as a (KeyEvent) -> Boolean
 * key handler.
 */
private class KeyEnterHandler(
    private val item: NoteElement,
    private val page: NoteDocument,
    private val busy: MutableState<Boolean>,
    private val edit: MutableState<NoteDocument>,
    private val writingPageId: MutableState<String>,
    private val repo: MutableState<NotesRepository>,
    private val i18n: MorgaI18n,
    private val documents: MutableState<List<NoteDocument>>,
    private val focusItemId: MutableState<String>,
) : (KeyEvent) -> Boolean {
    /**
     * Pressing Enter once gives KeyDown then KeyUp, so addItem runs once and both events return
     * true; any other key returns false and passes on.
     */
    override fun invoke(event: KeyEvent): Boolean {
        val isEnter = event.key == Key.Enter || event.key == Key.NumPadEnter
        if (!isEnter) return false
        // Enter is consumed on both key down and key up, but only key down adds an item.
        if (event.type == KeyEventType.KeyDown) {
            addItem(page, busy, edit, writingPageId, repo, i18n, documents, focusItemId, item.id)
        }
        return true
    }
}
