package de.teltedex.caldavmail.domain

/**
 * Synchronizes the notes of a saved "abo" session whose vault is unlocked,
 * then reschedules the note reminders of that user.
 */
suspend fun synchronizeNotes() {
    val controller = defaultMorgaCloudController()
    val saved = controller.loadSavedSession()
    // A missing saved session also returns here.
    if (saved?.accountPlan != "abo") return
    val session = controller.loadFreshSession() ?: return
    if (!controller.isVaultUnlocked(session)) return
    val repository = defaultNotesRepository(session.userId)
    controller.synchronizeNotes(repository)
    scheduleNotesReminders(session.userId)
}
