/*
 * Checks whether a saved session's vault is unlocked, returning false if no session is saved.
 */
package de.teltedex.caldavmail.domain

internal suspend fun isSavedAboVaultUnlocked(
    cloud: MorgaCloudController,
    repository: NotesRepository
): Boolean {
    val session = cloud.loadSavedSession() ?: return false
    // A session for another user scope, or on any plan other than "abo", is rejected before the
    // vault check.
    if (session.userId != repository.scope || session.accountPlan != "abo") {
        return false
    }
    return cloud.isVaultUnlocked(session)
}
