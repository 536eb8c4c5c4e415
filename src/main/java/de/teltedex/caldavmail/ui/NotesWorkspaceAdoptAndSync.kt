/*
 * Waits for awaitAutosave to return, then has the current notes repository adopt its local state.
 * It sends that repository to the cloud controller for note synchronization only when canSyncNotes
 * is true.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NotesRepository

internal suspend fun NotesWorkspaceAdoptAndSync(
    canSyncNotes: Boolean,
    cloud: MorgaCloudController,
    writingEditor: NotesClipboardSource?,
    i18n: MorgaI18n,
    repo: MutableState<NotesRepository?>,
    writingPageId: MutableState<String?>,
    busy: MutableState<Boolean>,
    edit: MutableState<NoteDocument?>,
    documents: MutableState<List<NoteDocument>>,
) {
    awaitAutosave(writingEditor, i18n, repo, writingPageId, busy, edit, documents)
    // The repository is read only after the await, so whatever value it holds then is used. A null
    // repository ends the call without adopting or syncing.
    val current = repo.value ?: return
    current.adoptLocal()
    if (canSyncNotes) {
        cloud.synchronizeNotes(current)
    }
}
