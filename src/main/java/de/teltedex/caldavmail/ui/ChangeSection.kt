package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.WorkspaceOpenRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows [next]. Leaving TASKS first saves the open note and flushes the notes, and stays in TASKS
 * when that fails, so no typing is lost; while that save runs further changes are ignored. A mail
 * notification's open request MAIL has not handled yet is dropped when the user picks another
 * section, so it cannot pull them back into mail later.
 */
internal fun changeSection(
    notesSave: NotesWindowClose,
    appScope: CoroutineScope,
    pendingMailNotification: MutableState<WorkspaceOpenRequest?>,
    section: MutableState<AppSection>,
    switchingFromNotes: MutableState<Boolean>,
    next: AppSection,
) {
    if (switchingFromNotes.value || section.value == next) return
    if (next != AppSection.MAIL) pendingMailNotification.value = null
    if (section.value != AppSection.TASKS) {
        section.value = next
        return
    }
    switchingFromNotes.value = true
    appScope.launch {
        try {
            if (notesSave.save()) section.value = next
        } finally {
            switchingFromNotes.value = false
        }
    }
}
