package de.teltedex.caldavmail.domain

/**
 * First step of the repository's automatic sync: whether it may run at all. Only the saved "abo"
 * session of the user the repository belongs to syncs notes; anything else ends the retries.
 */
internal suspend fun syncStep1(cloud: MorgaCloudController, repository: NotesRepository): Boolean {
    val saved = cloud.loadSavedSession() ?: return false
    return saved.accountPlan == "abo" && saved.userId == repository.scope
}
