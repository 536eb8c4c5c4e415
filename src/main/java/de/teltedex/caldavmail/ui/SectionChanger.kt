/*
 * Wraps a section change as a plain (AppSection) -> Unit function. A caller can pass it where a
 * lambda is expected without capturing the notes closer, the scope and the three state holders
 * itself.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.WorkspaceOpenRequest

import kotlinx.coroutines.CoroutineScope

internal class SectionChanger(
    private val notesSave: NotesWindowClose,
    private val appScope: CoroutineScope,
    private val pendingMailNotification: MutableState<WorkspaceOpenRequest?>,
    private val section: MutableState<AppSection>,
    private val switchingFromNotes: MutableState<Boolean>,
) : (AppSection) -> Unit {
    override fun invoke(target: AppSection) {
        // Hands the held dependencies and the requested target to changeSection unchanged, so each
        // call behaves like calling changeSection directly.
        changeSection(
            notesSave,
            appScope,
            pendingMailNotification,
            section,
            switchingFromNotes,
            target,
        )
    }
}
