/*
 * Waits for awaitAutosave, then asks the cloud controller to synchronize notes for the current
 * repository, with no canSyncNotes check or local adoption as in NotesWorkspaceAdoptAndSync.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NotesRepository

internal suspend fun NotesWorkspaceSyncAfterAutosave(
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
    // The repository is read after the await, and !! throws if it is null at that point.
    cloud.synchronizeNotes(repo.value!!)
}
