/*
 * Returns true when the saved session's userId equals the repository scope; with no session,
 * userId is null and matches only a null scope.
 */
package de.teltedex.caldavmail.domain

private suspend fun savedSessionBelongsTo(
    controller: MorgaCloudController,
    repository: AddressBookRepository
): Boolean = controller.loadSavedSession()?.userId == repository.scope
