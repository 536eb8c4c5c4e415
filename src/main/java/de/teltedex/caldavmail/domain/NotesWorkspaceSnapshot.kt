/*
 * Pairs a workspace's note documents with its conflicting collection records.
 */
package de.teltedex.caldavmail.domain

data class NotesWorkspaceSnapshot(
    val documents: List<NoteDocument>,
    val conflicts: List<CollectionRecord>,
)
