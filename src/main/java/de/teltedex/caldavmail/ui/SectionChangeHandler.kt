/*
 * Wraps section switching as a plain (AppSection) -> Unit so it can be passed wherever a section
 * callback is expected. Each call forwards the requested section to changeSection, together with
 * the same captured notes closer, scope, pending mail notification and state holders.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.WorkspaceOpenRequest
import kotlinx.coroutines.CoroutineScope

private class SectionChangeHandler(
    private val notesSave: NotesWindowClose,
    private val appScope: CoroutineScope,
    private val pendingMailNotification: MutableState<WorkspaceOpenRequest?>,
    private val section: MutableState<AppSection>,
    private val switchingFromNotes: MutableState<Boolean>,
) : (AppSection) -> Unit {
    override fun invoke(next: AppSection) {
        changeSection(
            notesSave = notesSave,
            appScope = appScope,
            pendingMailNotification = pendingMailNotification,
            section = section,
            switchingFromNotes = switchingFromNotes,
            next = next,
        )
    }
}
