package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import java.util.HashSet

// Desktop list keyboard shortcuts: Ctrl+A selects what is visible, Delete
// removes the visible selection, and Escape clears selection state.
// An open search takes precedence over the selection shortcuts.
private class MailWorkspaceDesktopKeyHandler(
    private val isOutbox: Boolean,
    private val visibleMailIds: HashSet<String>,
    private val displayedMails: List<PreviewMail>,
    private val visibleSelection: Set<String>,
    private val deleteSelectedMessages: () -> Unit,
    private val desktopFilterInputFocused: MutableState<Boolean>,
    private val desktopSearchOpen: MutableState<Boolean>,
    private val desktopSearchQuery: MutableState<String>,
    private val desktopSearchFocused: MutableState<Boolean>,
    private val selectionBusy: MutableState<Boolean>,
    private val selectedMailIds: MutableState<Set<String>>,
    private val desktopSelectionAnchor: MutableState<String?>,
) : (KeyEvent) -> Boolean {
    /**
     * Lets an instance be passed directly wherever a key-event callback is expected.
     */
    override fun invoke(event: KeyEvent): Boolean =
        handleKey(event)

    fun handleKey(event: KeyEvent): Boolean {
        // Only key-down events count, and none while the filter input has focus.
        if (event.type != KeyEventType.KeyDown) return false
        if (desktopFilterInputFocused.value) return false
        // Escape closes an open inline search and clears its query.
        if (event.key == Key.Escape && desktopSearchOpen.value) {
            // This check runs before the search-focus test, so Escape closes the search even while
            // its field has focus. The selection survives until a second Escape.
            desktopSearchOpen.value = false
            desktopSearchQuery.value = ""
            desktopSearchFocused.value = false
            return true
        }
        // Leave keys to the search field while it has focus.
        if (desktopSearchFocused.value) return false
        // Selection shortcuts are disabled in the outbox.
        if (isOutbox) return false
        // Ignore shortcuts while the selection is busy.
        if (selectionBusy.value) return false
        // Ctrl+A is matched before the plain keys. Delete and Escape consume the event only when a
        // visible mail is selected; otherwise returning false lets other handlers see it.
        return when {
            event.isCtrlPressed && event.key == Key.A -> {
                // Select all visible rows and anchor at the first displayed mail.
                selectedMailIds.value = visibleMailIds
                // The anchor is null when no mail is displayed.
                desktopSelectionAnchor.value = displayedMails.firstOrNull()?.id
                true
            }
            event.key == Key.Delete && visibleSelection.isNotEmpty() -> {
                deleteSelectedMessages()
                true
            }
            event.key == Key.Escape && visibleSelection.isNotEmpty() -> {
                // Clear the selection and its range anchor.
                selectedMailIds.value = emptySet()
                desktopSelectionAnchor.value = null
                true
            }
            else -> false
        }
    }
}
