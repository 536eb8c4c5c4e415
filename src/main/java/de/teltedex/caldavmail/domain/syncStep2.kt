package de.teltedex.caldavmail.domain

/**
 * Second step of the repository's automatic sync: with a fresh session and the vault unlocked,
 * synchronize through the cloud and reschedule the reminders of the synced notes. A failure is
 * thrown, so the caller retries it.
 */
internal suspend fun syncStep2(cloud: MorgaCloudController, repository: NotesRepository) {
    val session = cloud.loadFreshSession() ?: return
    if (!cloud.isVaultUnlocked(session)) return
    cloud.synchronizeNotes(repository)
    scheduleNotesReminders(repository.scope)
}
