package de.teltedex.caldavmail.ui

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import de.teltedex.caldavmail.domain.AppSection

/**
 * Drops focus and the keyboard before the section changes, so a field being edited commits its
 * text and no keyboard stays open over the next section.
 */
internal fun sectionChangeCallback(
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    onSectionChange: (AppSection) -> Unit,
): (AppSection) -> Unit = { next ->
    focusManager.clearFocus()
    keyboard?.hide()
    onSectionChange(next)
}
