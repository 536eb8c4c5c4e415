/*
 * Copies the editor's focus into shared state and ignores events once the editor is no longer
 * active.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

internal fun updateEditorFocus(
    focused: Boolean,
    active: MutableState<Boolean>,
    editorFocused: MutableState<Boolean>,
) {
    if (active.value) editorFocused.value = focused
}
