/*
 * Syncs notes by passing the repository to the cloud controller.
 */
package de.teltedex.caldavmail.domain

internal suspend fun syncNotesAction(cloud: MorgaCloudController, repository: NotesRepository) {
    cloud.synchronizeNotes(repository)
}
