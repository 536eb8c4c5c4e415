/*
 * Follows the same order as the forced variant but passes false to resolve: await autosave,
 * resolve the record, then clear the writing page id.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.CollectionRecord
import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NotesRepository

internal suspend fun NotesWorkspaceResolveOnce(
    record: CollectionRecord,
    writingEditor: NotesClipboardSource?,
    i18n: MorgaI18n,
    repo: MutableState<NotesRepository?>,
    writingPageId: MutableState<String?>,
    busy: MutableState<Boolean>,
    edit: MutableState<NoteDocument?>,
    documents: MutableState<List<NoteDocument>>,
) {
    awaitAutosave(writingEditor, i18n, repo, writingPageId, busy, edit, documents)
    repo.value!!.resolve(record, false)
    // This runs only after resolve returns; if resolve throws, the writing page id keeps its old
    // value.
    writingPageId.value = null
}
